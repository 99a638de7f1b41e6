/*
 * Entity over one InputStream and a length, both set directly through public fields, with the
 * length reported exactly as given. It is never repeatable. It counts as streaming only when
 * content is set and is not the shared EmptyStreams instance. writeTo copies the stream in
 * 4096-byte chunks and closes it in a finally block, so the content can be written only once.
 */
package app.net.entity;

import app.io.EmptyStreams;
import app.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InputStreamEntity extends AbstractEntity {
    public long contentLength;
    public InputStream content;

    @Override
    public final boolean isStreaming() {
        final InputStream content;
        return (content = this.content) != null && content != EmptyStreams.INSTANCE;
    }

    @Override
    public final void writeTo(final OutputStream outputStream) throws IOException {
        final InputStream inputStream = this.getContent();
        try {
            final byte[] buffer = new byte[4096];
            while (true) {
                final int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
    }

    @Override
    public final boolean isRepeatable() {
        return false;
    }

    @Override
    public final InputStream getContent() {
        // Fails the precondition when content was never assigned; writeTo goes through this check
        // too.
        Preconditions.check("Content has not been provided", this.content != null);
        return this.content;
    }

    @Override
    public final long getContentLength() {
        return this.contentLength;
    }
}
