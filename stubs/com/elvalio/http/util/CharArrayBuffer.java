// Stand-in for org.apache.http.util.CharArrayBuffer (Apache HttpCore 4, shaded): a growable char buffer.
package com.elvalio.http.util;

public final class CharArrayBuffer {

    private char[] buffer;
    private int len;

    public CharArrayBuffer(int capacity) {
        buffer = new char[capacity];
    }

    public void append(String str) {
        String s = str != null ? str : "null";
        int newlen = len + s.length();
        if (newlen > buffer.length) {
            char[] newbuffer = new char[Math.max(buffer.length << 1, newlen)];
            System.arraycopy(buffer, 0, newbuffer, 0, len);
            buffer = newbuffer;
        }
        s.getChars(0, s.length(), buffer, len);
        len = newlen;
    }

    public char[] buffer() {
        return buffer;
    }

    public int length() {
        return len;
    }
}
