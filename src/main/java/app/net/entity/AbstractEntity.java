package app.net.entity;

import com.elvalio.http.HttpEntity;
import com.elvalio.http.b_2;

/**
 * Entity base holding the content type, content encoding and chunked flag.
 */
public abstract class AbstractEntity implements HttpEntity {

    public b_2 contentType;
    public b_2 contentEncoding;
    public boolean chunked;

    @Override
    public b_2 b() {
        return contentType;
    }

    @Override
    public b_2 d() {
        return contentEncoding;
    }

    @Override
    public boolean isChunked() {
        return chunked;
    }
}
