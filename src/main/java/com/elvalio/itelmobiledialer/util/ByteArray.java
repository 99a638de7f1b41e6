/*
 * Keeps its bytes in a window arr[offset..offset+length) so data can be added at the end, and a
 * header at the front, without shifting the content each time. Appends grow the array through
 * ensure, while prepend uses the free space before offset or moves the content into a new array.
 * equals, hashCode and toString look only at the window.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable byte buffer: the content is arr[offset .. offset+length).
 */
public class ByteArray implements Serializable {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String s) {
        // Capacity counts chars plus 16, but the text is appended as default-charset bytes, so
        // multibyte text can make ensure grow the array.
        this(s.length() + 16);
        append(s);
    }

    public ByteArray(byte[] src, int off, int len) {
        this(len);
        append(src, off, len);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /**
     * Grows to double the capacity, or to exactly what is needed if that is more: capacity 256,
     * offset 0, length 250 and extra 20 gives 512.
     */
    private void ensure(int extra) {
        if (offset + length + extra > arr.length) {
            arr = Arrays.copyOf(arr, Math.max(arr.length * 2, offset + length + extra));
        }
    }

    public ByteArray appendByte(long b) {
        ensure(1);
        // Only the low 8 bits are kept: 300 is stored as 44.
        arr[offset + length++] = (byte) b;
        return this;
    }

    public ByteArray append(byte[] src, int off, int len) {
        ensure(len);
        System.arraycopy(src, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(byte[] src) {
        return append(src, 0, src.length);
    }

    public ByteArray append(ByteArray b) {
        return append(b.arr, b.offset, b.length);
    }

    public ByteArray append(String s) {
        return append(s.getBytes());
    }

    /** Appends the decimal text of the number. */
    public ByteArray append(long n) {
        return append(Long.toString(n));
    }

    public ByteArray append(char c) {
        return append(String.valueOf(c));
    }

    public void copy(byte[] src) {
        // Resetting restarts at offset 0, so space before the old window is reused.
        reset();
        append(src);
    }

    public void copy(ByteArray b) {
        reset();
        append(b);
    }

    /** Puts the header's bytes in front of the content. */
    public void prepend(ByteArray header) {
        int n = header.length;
        // When the front space is short, the content moves to a new array with exactly n free
        // bytes before it: offset 0, length 10, header 4 and capacity 256 give a 256-byte array
        // with content at 4..14, then offset 0 once the header is copied.
        if (offset < n) {
            byte[] a = new byte[Math.max(arr.length, n + length)];
            System.arraycopy(arr, offset, a, n, length);
            arr = a;
            offset = n;
        }
        offset -= n;
        System.arraycopy(header.arr, header.offset, arr, offset, n);
        length += n;
    }

    public byte[] getBytes() {
        // Returns a fresh copy; writing to it leaves the buffer unchanged.
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteArray)) {
            return false;
        }
        ByteArray b = (ByteArray) o;
        return Arrays.equals(getBytes(), b.getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        // Decodes the window with the platform default charset.
        return new String(arr, offset, length);
    }
}
