package com.elvalio.itelmobiledialer.protocol.builder;

import java.util.Random;

/** Wraps and unwraps signalling carried in QUIC short-header packets (RFC 9000 17.3): flags, connection ID, packet number, payload. */
public class QuicCodec {
    private int connectionIdLength;
    private byte[] connectionId;
    private int packetNumber;

    public void init() {
        connectionIdLength = 8;
        connectionId = new byte[connectionIdLength];
        new Random().nextBytes(connectionId);
    }

    /** Moves the payload to buf[off] and returns its length; the low two flag bits give the packet number length - 1. */
    public int decode(byte[] buf, int off, int len) {
        int header = 1 + connectionIdLength + (buf[off] & 0x03) + 1;
        System.arraycopy(buf, off + header, buf, off, len - header);
        return len - header;
    }

    /** The packet decode reads: flags 0x43 (fixed bit, 4-byte packet number), this codec's connection ID, the next packet number, payload. */
    public byte[] encode(byte[] buf, int off, int len) {
        byte[] packet = new byte[1 + connectionIdLength + 4 + len];
        packet[0] = 0x43;
        System.arraycopy(connectionId, 0, packet, 1, connectionIdLength);
        int number = ++packetNumber;
        for (int i = 0; i < 4; i++) {
            packet[1 + connectionIdLength + i] = (byte) (number >> (24 - 8 * i));
        }
        System.arraycopy(buf, off, packet, 5 + connectionIdLength, len);
        return packet;
    }
}
