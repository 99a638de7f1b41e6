package app.net.request;

import com.elvalio.http.HttpEntity;

/**
 * An HTTP request: method, URL and an optional body.
 */
public class Request {

    public final String method;
    public final String url;
    public HttpEntity entity;

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }
}
