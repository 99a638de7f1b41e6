package action;

import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;

import app.sync.DialerIntentReceiver;

/**
 * A job the service runs on its handler or executor: kind 7 shows the provisioning server's message, kind 8 sends a presence
 * SUBSCRIBE for the number the bundle names.
 */
public class ActionTask implements Runnable {
    private final int what;
    private final DialerService service;
    private final String message;
    private final Bundle bundle;

    public ActionTask(int what, DialerService service, String message) {
        this.what = what;
        this.service = service;
        this.message = message;
        this.bundle = null;
    }

    public ActionTask(DialerIntentReceiver receiver, int what, Bundle bundle) {
        this.what = what;
        this.service = receiver.service;
        this.message = null;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (what == 7) {
            service.showStatus(message);
        } else if (what == 8 && service.sipProvider != null) {
            service.sipProvider.sendRequest("SUBSCRIBE", bundle.getString("send_subscription"), "Event: presence\r\n", "");
        }
    }
}
