/*
 * Base decorator for HttpEntity that forwards each call it implements to the wrapped entity, which
 * the constructor requires to be non-null. Content type and encoding are final, so subclasses
 * always report the wrapped entity's headers. The other methods may be overridden, as
 * BufferedEntity does, and getContent is left to subclasses.
 */
package app.net.entity;

import com.elvalio.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;

import app.util.Arguments;

public abstract class EntityWrapper implements HttpEntity {

    public final HttpEntity wrapped;

    public EntityWrapper(HttpEntity wrapped) {
        Arguments.notNull("Wrapped entity", wrapped);
        this.wrapped = wrapped;
    }

    @Override
    public boolean isStreaming() {
        return wrapped.isStreaming();
    }
    @Override
    public final com.elvalio.http.Header getContentType() {
        return wrapped.getContentType();
    }
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        wrapped.writeTo(outputStream);
    }
    @Override
    public final com.elvalio.http.Header getContentEncoding() {
        return wrapped.getContentEncoding();
    }
    @Override
    public boolean isRepeatable() {
        return wrapped.isRepeatable();
    }
    @Override
    public boolean isChunked() {
        return wrapped.isChunked();
    }
    @Override
    public long getContentLength() { return wrapped.getContentLength(); }
}
