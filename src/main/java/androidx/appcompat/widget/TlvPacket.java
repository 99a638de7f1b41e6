/*
 * Builds a request packet by growing a byte array one field at a time, with all numbers
 * big-endian.
 */
package androidx.appcompat.widget;

/**
 * Top-up and money-transfer request packet: bytes holds [type u16, length u16, fields...], each field
 * [tag u16, length u16, value]; withLength writes the total length into bytes 2-3.
 */
public final class TlvPacket {
    public final int type;
    public byte[] bytes;

    public TlvPacket(int type) {
        this.type = type;
        reset();
    }

    public void reset() {
        // Starts with the type in bytes 0-1 and a zero length in bytes 2-3.
        bytes = new byte[]{(byte) (type >> 8), (byte) type, 0, 0};
    }

    /**
     * Copies the whole array for each field, so bytes always holds a complete packet; a value must
     * be at most 65535 bytes to fit the two length bytes.
     */
    private void put(int tag, byte[] value) {
        byte[] old = bytes;
        byte[] out = new byte[old.length + 4 + value.length];
        System.arraycopy(old, 0, out, 0, old.length);
        out[old.length] = (byte) (tag >> 8);
        out[old.length + 1] = (byte) tag;
        out[old.length + 2] = (byte) (value.length >> 8);
        out[old.length + 3] = (byte) value.length;
        System.arraycopy(value, 0, out, old.length + 4, value.length);
        bytes = out;
    }

    public void putString(int tag, String value) {
        // Encodes with the platform's default charset.
        put(tag, value.getBytes());
    }

    public void putInt(int tag, int value) {
        put(tag, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static byte[] withLength(byte[] packet) {
        // Works on a copy, so the caller's array keeps its zero length. Example: reset plus
        // putInt(5, 1) gives 12 bytes, so bytes 2-3 become 0x00 0x0C.
        byte[] out = packet.clone();
        out[2] = (byte) (out.length >> 8);
        out[3] = (byte) out.length;
        return out;
    }

    public static int readShort(byte[] data, int offset) {
        // Masks both bytes, so the result is always 0 to 65535.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
