/*
 * Plain JUnit tests of FrameReader and DataCompression. The first encodes a SIP message into a
 * frame in place and reads it back unchanged. The second reads a frame whose payload is larger
 * than the output buffer, which must throw IOException. The third passes bytes that are not
 * deflated, which DataCompression.decode must turn into null.
 */
package com.elvalio.itelmobiledialer.protocol.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import compression.DataCompression;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FrameCodecTest {

    @Test
    public void httpFrameRoundTrip() throws IOException {
        // encode works in place and needs room past the payload, so the 26-byte message is copied
        // into a 400-byte array. The return value is the framed length.
        byte[] arr = new byte[400];
        byte[] sip = "REGISTER sip:x SIP/2.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sip, 0, arr, 0, sip.length);
        int framed = FrameReader.encode(arr, sip.length);
        byte[] out = new byte[100];
        // The stream is limited to the framed bytes, so readFrame sees exactly one frame.
        int n = FrameReader.readFrame(new ByteArrayInputStream(arr, 0, framed), out);
        assertEquals(new String(sip, StandardCharsets.US_ASCII), new String(out, 0, n, StandardCharsets.US_ASCII));
    }

    @Test(expected = IOException.class)
    public void httpFrameLongerThanBufferIsRefused() throws IOException {
        byte[] arr = new byte[400];
        // A 200-byte payload read into a 100-byte buffer triggers the refusal.
        int framed = FrameReader.encode(arr, 200);
        FrameReader.readFrame(new ByteArrayInputStream(arr, 0, framed), new byte[100]);
    }

    @Test
    public void undecodableCompressedDatagramIsDropped() {
        assertNull(DataCompression.decode("not deflated".getBytes(StandardCharsets.US_ASCII), null));
    }
}
