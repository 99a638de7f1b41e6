package app.recharge.ui;

import androidx.media.g;

/**
 * Shows the LoadingDialog in target.f for mode 0 and dismisses it for any other mode.
 */
public final class DialogAction implements Runnable {

    public final int mode;
    public final g target;

   public DialogAction(g target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Dialogs must be shown and dismissed on the UI thread, so run this there.
        if (mode == 0) {
            ((LoadingDialog) target.f).show();
        } else {
            ((LoadingDialog) target.f).dismiss();
        }
    }
}
