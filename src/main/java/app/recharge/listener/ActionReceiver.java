/*
 * Broadcast receiver whose behaviour is fixed by the mode passed to its constructor. Only mode 3
 * changes shared state, by setting DialerService.actionReceived; the other modes read the intent's
 * extras and return.
 */
package app.recharge.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Chosen once at construction; each onReceive call branches on it.
     */
    public final int mode;

    public ActionReceiver(int i) {
        mode = i;
    }

	@Override
	public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                intent.getExtras();
                return;
            case 1:
                if (intent == null) {
                } else {
                    intent.getExtras();
                }
                return;
            case 2:
                BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    extras.containsKey("show_tab_notification");
                }
                return;
            case 3:
                // Set whatever the intent's action or extras are, so any broadcast delivered in
                // mode 3 counts.
                DialerService.actionReceived = true;
                return;
            case 4:
                intent.getExtras();
                return;
            case 5:
                intent.getExtras();
                return;
            case 6:
                intent.getExtras();
                return;
            default:
                intent.getExtras();
                return;
        }
    }
}
