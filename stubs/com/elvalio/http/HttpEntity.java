// Stand-in for org.apache.http.HttpEntity (Apache HttpCore 4, shaded by the app under com.elvalio.http): getContent
// without a checked exception.
package com.elvalio.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {

    boolean isRepeatable();

    boolean isChunked();

    long getContentLength();

    /** Content type header, or null. */
    Header getContentType();

    /** Content encoding header, or null. */
    Header getContentEncoding();

    InputStream getContent();

    void writeTo(OutputStream outputStream) throws IOException;

    boolean isStreaming();
}
