/*
 * Checks two behaviours of the HTTP entity and session layers. The first test wraps a one-shot
 * three-byte stream in BufferedEntity. It expects the entity to report itself repeatable, to
 * return 'a' again from a second getContent, and to mark a StreamedBody consumed after writeTo.
 * The second test sets up a SessionOutputBuffer by hand and expects writeString followed by flush
 * to end the line with CRLF.
 */
package app.net.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.http.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.io.SessionOutputBuffer;
import app.net.client.StreamedBody;
import metrics.HttpMetrics;

public class BufferedEntityTest {
    @Test
    public void nonRepeatableEntityIsBufferedAndBodyMarkedConsumed() throws Exception {
        InputStreamEntity stream = new InputStreamEntity();
        stream.content = new ByteArrayInputStream("abc".getBytes());
        stream.contentLength = 3;
        BufferedEntity buffered = new BufferedEntity(stream);
        assertTrue(buffered.isRepeatable());
        assertEquals('a', buffered.getContent().read());
        // A second getContent starting again at 'a' shows that the bytes were buffered and not
        // read from the spent stream.
        assertEquals('a', buffered.getContent().read());
        StreamedBody body = new StreamedBody();
        new BufferedEntity(body, buffered).writeTo(new ByteArrayOutputStream());
        assertTrue(body.consumed);
    }

    @Test
    public void sessionOutputEndsLinesWithCrlf() throws Exception {
        SessionOutputBuffer out = new SessionOutputBuffer();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        out.out = sink;
        out.lineBuffer = new ByteArrayBuffer(4);
        // The 4-byte line buffer and the threshold of 2 are both smaller than the 14-character
        // request line.
        out.bufferThreshold = 2;
        out.charset = StandardCharsets.US_ASCII;
        out.metrics = new HttpMetrics(0);
        out.malformedAction = CodingErrorAction.REPORT;
        out.unmappableAction = CodingErrorAction.REPORT;
        out.writeString("GET / HTTP/1.1");
        // The flush comes before sink is read, so any bytes still held in the buffer are written
        // out first.
        out.flush();
        assertEquals("GET / HTTP/1.1\r\n", sink.toString("US-ASCII"));
    }
}
