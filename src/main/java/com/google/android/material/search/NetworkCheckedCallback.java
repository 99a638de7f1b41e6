/*
 * Runnable that acts only when kind is 4. It then sends network_checked through the target
 * DialerIntentReceiver's service, carrying the saved network_score preference as text, 0 when
 * unset. For kind 4, target must be a DialerIntentReceiver.
 */
package com.google.android.material.search;

import app.sync.DialerIntentReceiver;

/** Kind-dispatched callback; kind 4 tells the dialer screen that the network check ended. */
public final class NetworkCheckedCallback implements Runnable {
    public final int kind;
    public final Object target;

    public NetworkCheckedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void run() {
        if (kind == 4) {
            DialerIntentReceiver receiver = (DialerIntentReceiver) target;
            receiver.service.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.network_checked",
                    String.valueOf(receiver.service.preferences.getInt("network_score", 0)));
        }
    }
}
