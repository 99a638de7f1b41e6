/*
 * Cancel handler for root screen dialogs: mode 0 finishes the activity, and any other mode
 * dismisses the dialog and carries on with startup.
 */
package app.recharge.listener;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final RootActivity activity;

    public RootCancelListener(RootActivity ra, int i) {
        this.mode = i;
        this.activity = ra;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
        RootActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                return;
            default:
                // Dismissing first keeps the dialog from staying on screen while startup
                // continues.
                dialog.dismiss();
                activity.continueStartup();
        }
	}
}
