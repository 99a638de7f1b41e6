package actions;

import android.os.Bundle;

import app.sync.DialerIntentReceiver;

/** Kind 8 sends a presence SUBSCRIBE for the number the bundle names. */
public final class ActionTask implements Runnable {
    public final DialerIntentReceiver receiver;
    public final int kind;
    public final Bundle bundle;

    public ActionTask(DialerIntentReceiver receiver, int kind, Bundle bundle) {
        this.receiver = receiver;
        this.kind = kind;
        this.bundle = bundle;
    }

    public void run() {
        if (kind == 8 && receiver.service.sipProvider != null) {
            receiver.service.sipProvider.sendRequest("SUBSCRIBE", bundle.getString("send_subscription"), "Event: presence\r\n", "");
        }
    }
}
