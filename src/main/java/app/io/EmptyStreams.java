package app.io;

import java.io.InputStream;

/**
 * The shared empty input stream.
 */
public final class EmptyStreams extends InputStream {

    public static final EmptyStreams INSTANCE = new EmptyStreams();

    @Override
    public int read() {
        return -1;
    }
}
