/*
 * Buffers outgoing bytes for a session and writes them to an OutputStream, turning strings and
 * char buffers into lines that end with CRLF. Small byte writes collect in lineBuffer until it
 * fills or is flushed. Writes longer than bufferThreshold or the buffer capacity go straight to
 * the stream, after any pending bytes. Text is either passed char by char to writeByte in rawMode
 * or encoded by a lazily built CharsetEncoder, whose output passes through encodeBuffer into
 * writeByte. All fields are public and no constructor sets them, so out, lineBuffer and metrics
 * must be assigned before the first write, and charset too unless rawMode is set.
 */
package app.io;

import com.elvalio.http.util.ByteArrayBuffer;
import com.elvalio.http.util.CharArrayBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import metrics.HttpMetrics;
import net.jalvovia.io.LineSink;
import net.jalvovia.io.SessionOutput;

public final class SessionOutputBuffer implements SessionOutput, LineSink {

    public OutputStream         out;
    public ByteArrayBuffer  lineBuffer;
    public int         bufferThreshold;
    public Charset               charset;
    public boolean               rawMode;

    public HttpMetrics metrics;

    public CharsetEncoder       encoder;
    public ByteBuffer encodeBuffer;
    public CodingErrorAction malformedAction;
    public CodingErrorAction unmappableAction;

    public static final byte[] CRLF = new byte[] {(byte) '\r', (byte) '\n'};

    @Override
    public final HttpMetrics getMetrics() {
        return metrics;
    }

    public final void flushBuffer() throws IOException {
        // Check the buffer
        int len = this.lineBuffer.length(); //all contents length
        if (len > 0) {
            this.out.write(this.lineBuffer.buffer(), 0, len);
            this.lineBuffer.clear();
            // Requires the metrics to be set
            HttpMetrics metrics = this.metrics;
            // getClass() throws NullPointerException when metrics is null, and that only happens
            // after the bytes have already reached the stream and the buffer was cleared.
            metrics.getClass();
        }
    }

    @Override
    public final void write(final byte[] b, final int off, final int len) throws IOException {
        // A null array is ignored without writing or flushing anything.
        if (b == null) {
            return;
        }
        // Do not want to buffer largish chunks
        // if data size is larger than the buffer size
        // then write it directly to the stream
        if (len > bufferThreshold || len > this.lineBuffer.capacity()) {
            // Flush the buffer and output directly
            flushBuffer();
            // flushBuffer runs first so the buffered bytes reach the stream before this chunk;
            // with capacity 8 and threshold 4, a 6-byte write flushes and bypasses the buffer,
            // while a 3-byte write is appended.
            this.out.write(b, off, len);
            HttpMetrics metrics = this.metrics;
            metrics.getClass();
        } else {
            // Do not let the buffer grow unnecessarily
            if (len > this.lineBuffer.capacity() - this.lineBuffer.length()) {
                // Flushing only when the chunk would not fit keeps the buffer from growing: with
                // capacity 8 and 6 bytes held, a 3-byte write flushes the 6 bytes first, then
                // buffers the 3.
                flushBuffer();
            }
            // Buffer
            this.lineBuffer.append(b, off, len);
        }
    }

    /**
     * Drains encoder output: flip puts encodeBuffer in read mode, each byte goes through writeByte
     * so it is buffered like any other byte, and compact returns the buffer to write mode for the
     * next encode call. An error result throws the coder's exception before anything is drained; a
     * CharsetEncoder only reports errors when the matching action is REPORT.
     */
    public final void handleCoderResult(final CoderResult result) throws IOException {

        if (result.isError()) {
            result.throwException();
        }
        this.encodeBuffer.flip();
        while (this.encodeBuffer.hasRemaining()) {
            writeByte((int) this.encodeBuffer.get());
        }
        this.encodeBuffer.compact();
    }

    @Override
    public final void writeString(final String s) throws IOException {
        // Null writes nothing, not even CRLF, while an empty string writes only CRLF.
        if (s == null) {
            return;
        }

        // Write the content to the buffer
        if (s.length() > 0) {
            if (this.rawMode) {
                for (int i = 0; i < s.length(); i++) {
                    writeByte((int) s.charAt(i));
                }
            } else {
                final CharBuffer cbuf = CharBuffer.wrap(s);
                this.encodeChars(cbuf);
            }
        }

        // Write the HTTP terminator
        write(CRLF, 0, 2);
    }

    /**
     * The encoder and a 1024-byte encodeBuffer are created on first use and kept, so later changes
     * to charset or the error actions do not reach an existing encoder. Each call resets the
     * encoder and encodes with endOfInput true. An OVERFLOW result means encodeBuffer filled, so
     * it is drained and the loop goes on until all chars are consumed. flush then emits any
     * trailing bytes.
     */
    public final void encodeChars(final CharBuffer cbuf) throws IOException {
        if (!cbuf.hasRemaining()) {
            return;
        }
        if (this.encoder == null) {
            this.encoder = this.charset.newEncoder();
            this.encoder.onMalformedInput(this.malformedAction);
            this.encoder.onUnmappableCharacter(this.unmappableAction);
        }
        if (this.encodeBuffer == null) {
            this.encodeBuffer = ByteBuffer.allocate(1024);
        }
        this.encoder.reset();
        while (cbuf.hasRemaining()) {
            final CoderResult result = this.encoder.encode(cbuf, this.encodeBuffer, true);
            this.handleCoderResult(result);
        }
        final CoderResult result2 = this.encoder.flush(this.encodeBuffer);
        this.handleCoderResult(result2);
        // clear leaves the reused buffer empty and in write mode for the next call.
        this.encodeBuffer.clear();
    }

    @Override
    public final void flush() throws IOException {
        // Buffered bytes are written out before the stream flush, so both reach the stream.
        flushBuffer();
        this.out.flush();
    }

    @Override
    public final void writeLine(final CharArrayBuffer buffer) throws IOException {
        if (buffer == null) {
            return;
        }
        // Copies the chars in pieces that fit the free space and flushes whenever the buffer
        // fills; with capacity 8 holding 5, a 10-char line copies 3, flushes, then copies the
        // other 7.
        if (this.rawMode) {
            int chunk = buffer.length();
            int off = 0;
            while (chunk > 0) {
                final int engthToCopy = Math.min(this.lineBuffer.capacity() - this.lineBuffer.length(), chunk);
                if (engthToCopy > 0) {
                    this.lineBuffer.append(buffer, off, engthToCopy);
                }
                if (this.lineBuffer.isFull()) {
                    flushBuffer();
                }
                off += engthToCopy;
                chunk -= engthToCopy;
            }
        } else {
            final CharBuffer cbuf = CharBuffer.wrap(buffer.buffer(), 0, buffer.length());
            this.encodeChars(cbuf);
        }
        // The terminator goes through write, so it is buffered unless bufferThreshold is below 2;
        // in that case it goes straight to the stream after a flush.
        write(CRLF, 0, 2);
    }

    @Override
    public final void writeByte(final int b) throws IOException {
        // Flushing before the append guarantees room for one byte, so the buffer never exceeds its
        // capacity.
        if (this.lineBuffer.isFull()) {
            flushBuffer();
        }
        this.lineBuffer.append(b);
    }

    @Override
    public final int length() {
        // Counts only the bytes still buffered, not the bytes already written to the stream.
        return this.lineBuffer.length();
    }
}
