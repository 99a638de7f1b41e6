package app.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** A TLS connection to the switch; callers frame the stream themselves. */
public class TlsConnection {
    public Socket socket;
    public boolean ready;

    public void connect(InetSocketAddress address, int timeout) throws IOException {
        Socket raw = new Socket();
        raw.connect(address, timeout);
        try {
            SSLSocket ssl = (SSLSocket) switchContext().getSocketFactory().createSocket(raw, address.getHostString(), address.getPort(), true);
            ssl.startHandshake();
            socket = ssl;
            ready = true;
        } catch (java.security.GeneralSecurityException e) {
            raw.close();
            throw new IOException(e);
        }
    }

    private static SSLContext context;

    /** The switch presents its own certificate, as the disguise needs no public CA. Made once, on first use. */
    public static synchronized SSLContext switchContext() throws java.security.GeneralSecurityException {
        if (context != null) {
            return context;
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        context = tls;
        return context;
    }

    public int read(byte[] buf, int offset, int length) throws IOException {
        int n = socket.getInputStream().read(buf, offset, length);
        if (n < 0) {
            throw new java.io.EOFException();
        }
        return n;
    }

    public void close() {
        ready = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
