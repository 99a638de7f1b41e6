package com.elvalio.itelmobiledialer.util;

import java.util.Arrays;

/** A growable byte buffer. */
public class ByteArray {
    public byte[] arr;
    public int length;

    public ByteArray() {
        this(64);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public void appendByte(int value) {
        if (length == arr.length) {
            arr = Arrays.copyOf(arr, arr.length * 2 + 1);
        }
        arr[length++] = (byte) value;
    }

    public ByteArray append(int value) {
        appendByte(value);
        return this;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(arr, length);
    }
}
