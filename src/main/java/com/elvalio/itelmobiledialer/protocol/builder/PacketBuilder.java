package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/** SSH-shaped binary packets: [4-byte packet length][1-byte padding length][payload][random padding]. */
public class PacketBuilder {
    private final Random random = new Random();

    /** Frames arr[off..off+len) in place; arr needs room for 5 + 4..11 more bytes. Returns the framed length. */
    public int encode(byte[] arr, int off, int len) {
        int padding = 4 + (8 - (len + 5) % 8) % 8;
        System.arraycopy(arr, off, arr, off + 5, len);
        int packetLength = 1 + len + padding;
        arr[off] = (byte) (packetLength >> 24);
        arr[off + 1] = (byte) (packetLength >> 16);
        arr[off + 2] = (byte) (packetLength >> 8);
        arr[off + 3] = (byte) packetLength;
        arr[off + 4] = (byte) padding;
        for (int i = 0; i < padding; i++) {
            arr[off + 5 + len + i] = (byte) random.nextInt(256);
        }
        return 4 + packetLength;
    }

    /** Reads one packet and puts its payload at buf[off..]; returns the payload length. */
    public int readPacket(InputStream in, byte[] buf, int off) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int packetLength = data.readInt();
        int padding = data.readUnsignedByte();
        int len = packetLength - 1 - padding;
        if (len < 0 || off + len > buf.length) {
            throw new IOException("Invalid packet length " + packetLength);
        }
        data.readFully(buf, off, len);
        data.skipBytes(padding);
        return len;
    }
}
