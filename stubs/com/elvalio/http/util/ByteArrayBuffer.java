// Stand-in for org.apache.http.util.ByteArrayBuffer (Apache HttpCore 4, shaded): a growable byte buffer.
package com.elvalio.http.util;

public final class ByteArrayBuffer {

    private byte[] buffer;
    private int len;

    public ByteArrayBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    private void expand(int newlen) {
        byte[] newbuffer = new byte[Math.max(buffer.length << 1, newlen)];
        System.arraycopy(buffer, 0, newbuffer, 0, len);
        buffer = newbuffer;
    }

    public void append(byte[] b, int off, int length) {
        if (b == null) {
            return;
        }
        int newlen = len + length;
        if (newlen > buffer.length) {
            expand(newlen);
        }
        System.arraycopy(b, off, buffer, len, length);
        len = newlen;
    }

    public void append(int b) {
        if (len + 1 > buffer.length) {
            expand(len + 1);
        }
        buffer[len++] = (byte) b;
    }

    public void append(CharArrayBuffer b, int off, int length) {
        if (b == null) {
            return;
        }
        char[] chars = b.buffer();
        // Indexes are not checked up front, unlike HttpCore, which throws
        // IndexOutOfBoundsException before appending anything. Here, chars before a bad index are
        // already appended.
        for (int i = off; i < off + length; i++) {
            append(chars[i]);
        }
    }

    public void clear() {
        len = 0;
    }

    public byte[] buffer() {
        return buffer;
    }

    public int capacity() {
        return buffer.length;
    }

    public int length() {
        return len;
    }

    public boolean isFull() {
        return len == buffer.length;
    }
}
