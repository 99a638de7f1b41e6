/*
 * decode XORs a copy of the data with the key's UTF-8 bytes, repeating the key, then inflates the
 * result as a zlib stream in 512-byte chunks until the stream ends.
 */
package compression;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Compressed datagrams: deflate, XORed with the key when one is set. */
public final class DataCompression {

    /** The inflated payload in data, or null when data holds no complete compressed payload. */
    public static byte[] decode(byte[] data, String key) {
        Inflater inflater = new Inflater();
        // The clone leaves the caller's array intact, since xor works in place.
        inflater.setInput(xor(data.clone(), key));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // Zero output while the inflater wants more input or a dictionary means the stream
                // is cut short, so null is returned rather than looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path, the null returns included.
            inflater.end();
        }
    }

    private static byte[] xor(byte[] data, String key) {
        if (key != null && !key.isEmpty()) {
            byte[] k = key.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i++) {
                // With key "ab", byte 0 is XORed with 'a', byte 1 with 'b' and byte 2 with 'a'
                // again.
                data[i] ^= k[i % k.length];
            }
        }
        return data;
    }
}
