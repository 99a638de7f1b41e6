package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** HTTP-shaped frames (signalling extension "504"): a POST head with Content-Length, then the payload. */
public final class FrameReader {

    /** Puts the HTTP head in front of arr[0..len) in place; returns the framed length. */
    public static int encode(byte[] arr, int len) {
        byte[] head = ("POST / HTTP/1.1\r\nContent-Type: application/octet-stream\r\nContent-Length: " + len + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(arr, 0, arr, head.length, len);
        System.arraycopy(head, 0, arr, 0, head.length);
        return head.length + len;
    }

    /** Reads one frame's head and puts its payload in buf; returns the payload length. */
    public static int readFrame(InputStream in, byte[] buf) throws IOException {
        int length = -1;
        StringBuilder line = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
                continue;
            }
            if (line.length() == 0) {
                break;
            }
            String l = line.toString();
            if (l.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                length = Integer.parseInt(l.substring(15).trim());
            }
            line.setLength(0);
        }
        if (length < 0 || length > buf.length) {
            throw new IOException("Invalid frame length " + length);
        }
        for (int read = 0; read < length; ) {
            int n = in.read(buf, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return length;
    }
}
