package app.net.entity;

import com.elvalio.http.HttpEntity;
import com.elvalio.http.Header;

/**
 * Entity base holding the content type, content encoding and chunked flag.
 */
public abstract class AbstractEntity implements HttpEntity {

    public Header contentType;
    public Header contentEncoding;
    public boolean chunked;

    @Override
    public Header getContentType() {
        return contentType;
    }

    @Override
    public Header getContentEncoding() {
        return contentEncoding;
    }

    @Override
    public boolean isChunked() {
        return chunked;
    }
}
