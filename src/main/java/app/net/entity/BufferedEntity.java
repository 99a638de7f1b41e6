/*
 * Decorates an HTTP entity in one of two modes picked by the constructor and stored in mode. Mode
 * 0 copies the delegate's content into a byte array in data unless the delegate is repeatable with
 * a known length, then serves content, length, streaming and chunking from those bytes. Mode 1
 * keeps a StreamedBody in data, forwards to EntityWrapper, and sets the body's consumed flag
 * before writeTo and getContent. data must be cast according to mode.
 */
package app.net.entity;

import com.elvalio.http.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.net.client.StreamedBody;

/**
 * Wraps an entity. In mode 0 content that cannot be re-read is kept in memory;
 * in mode 1 the owning body is marked as consumed once its content is used.
 */
public final class BufferedEntity extends EntityWrapper {

    public final int mode;
    public final Object data;

    public BufferedEntity(final HttpEntity delegate) throws IOException {
        super(delegate);
        this.mode = 0;
        // Buffering is skipped only when the delegate can be re-read and reports a length; a
        // length of -1 forces a full copy even for a repeatable entity.
        if ((delegate.isRepeatable() && delegate.getContentLength() >= 0L)) {
            this.data = null;
        } else {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads the whole delegate during construction, so the content is held in memory and
            // any IOException escapes the constructor.
            delegate.writeTo(byteArrayOutputStream);
            byteArrayOutputStream.flush();
            this.data = byteArrayOutputStream.toByteArray();
        }
    }

    public BufferedEntity(final StreamedBody body, final HttpEntity delegate) {
        super(delegate);
        this.mode = 1;
        this.data = body;
    }

    @Override
    public boolean isStreaming() {
        if (this.mode == 0) {
            return this.data == null && wrapped.isStreaming();
        }
        return super.isStreaming();
    }

    @Override
    public final void writeTo(final OutputStream os) throws IOException {
        if (this.mode == 0) {
            if (this.data != null) {
                os.write((byte[]) this.data);
            } else {
                super.writeTo(os);
            }
            return;
        }
        ((StreamedBody) this.data).consumed = true;
        super.writeTo(os);
    }

    @Override
    public boolean isRepeatable() {
        if (this.mode == 0) {
            return true;
        }
        return super.isRepeatable();
    }

    @Override
    public boolean isChunked() {
        if (this.mode == 0) {
            return this.data == null && wrapped.isChunked();
        }
        return super.isChunked();
    }

    @Override
    public final InputStream getContent() {
        if (this.mode == 0) {
            return data != null ? new ByteArrayInputStream((byte[]) data) : wrapped.getContent();
        }
        ((StreamedBody) data).consumed = true;
        return wrapped.getContent();
    }

    @Override
    public long getContentLength() {
        if (this.mode == 0) {
            // A buffered body of 512 bytes reports 512 here even when the delegate itself returned
            // -1.
            return data != null ? ((byte[]) data).length : wrapped.getContentLength();
        }
        return super.getContentLength();
    }

}
