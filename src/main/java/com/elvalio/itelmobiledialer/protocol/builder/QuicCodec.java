package com.elvalio.itelmobiledialer.protocol.builder;

/** Unwraps signalling carried in QUIC short-header packets (RFC 9000 17.3): flags, connection ID, packet number, payload. */
public class QuicCodec {
    private int connectionIdLength;

    public void init() {
        connectionIdLength = 8;
    }

    /** Moves the payload to buf[off] and returns its length; the low two flag bits give the packet number length - 1. */
    public int decode(byte[] buf, int off, int len) {
        int header = 1 + connectionIdLength + (buf[off] & 0x03) + 1;
        System.arraycopy(buf, off + header, buf, off, len - header);
        return len - header;
    }
}
