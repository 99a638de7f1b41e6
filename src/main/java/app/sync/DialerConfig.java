package app.sync;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import config.DialerConfigHolder;

/** Dialer configuration values provisioning reads; an instance scores the network after a change and then runs the callback. */
public class DialerConfig implements Runnable {
    /** SIM identifiers to report instead of the device's, when set. */
    public static String simInfoOverride;

    /** The network type this customization uses (the STUN_INFO_ file suffix). */
    public static int getNetworkType(int customizationId) {
        return DialerConfigHolder.indexOf(customizationId);
    }

    public final DialerService service;
    public final Runnable callback;
    public final String label;
    public int score;

    public DialerConfig(DialerService service, Runnable callback) {
        this.service = service;
        this.callback = callback;
        this.label = "network";
    }

    public static byte[] buildRequest() {
        return "HEAD / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    public static int countResponseBytes(InputStream in) throws IOException {
        byte[] buf = new byte[512];
        int count = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            count += n;
        }
        return count;
    }

    public void run() {
        ConnectionThread google = new ConnectionThread(this, 0);
        ConnectionThread other = new ConnectionThread(this, 1);
        google.start();
        other.start();
        try {
            google.join();
            other.join();
        } catch (InterruptedException e) {
            return;
        }
        service.preferences.edit().putInt("network_score", score).apply();
        callback.run();
    }
}
