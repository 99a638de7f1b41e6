package app.net.client;

import com.elvalio.http.HttpHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import app.net.request.Request;

/**
 * Sends a request, through the given proxy or directly when it is null, and returns the response
 * body.
 */
public final class RechargeRequest {

    public final HttpHost proxy;

    public RechargeRequest(HttpHost proxy) {
        this.proxy = proxy;
    }

    public String execute(Request request) throws IOException {
        URL url = new URL(request.url);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxy.hostname, proxy.port))));
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(request.method);
            if (request.entity != null) {
                connection.setDoOutput(true);
                if (request.entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", request.entity.getContentType().value);
                }
                OutputStream out = connection.getOutputStream();
                request.entity.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
