// Stand-in for org.apache.http.HttpHost (Apache HttpCore 4, shaded): host name, port and scheme.
package com.elvalio.http;

public final class HttpHost {

    public final String hostname;
    public final int port;
    public final String schemeName;

    public HttpHost(String hostname, int port, String scheme) {
        this.hostname = hostname;
        this.port = port;
        this.schemeName = scheme != null ? scheme : "http";
    }
}
