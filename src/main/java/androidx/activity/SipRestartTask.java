package androidx.activity;

import app.sync.DialerIntentReceiver;

/** Kind-dispatched task; kind 16 re-registers from the new address after a network change. */
public final class SipRestartTask implements Runnable {
    public final int kind;
    public final Object target;

    public SipRestartTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void run() {
        if (kind == 16) {
            ((DialerIntentReceiver) target).service.restartSipProvider();
        }
    }
}
