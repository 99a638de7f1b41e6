package app.recharge.ui;

import androidx.media.LoadingDialogHolder;

/**
 * Shows the LoadingDialog in target.dialog for mode 0 and dismisses it for any other mode.
 */
public final class DialogAction implements Runnable {

    public final int mode;
    public final LoadingDialogHolder target;

   public DialogAction(LoadingDialogHolder target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Dialogs must be shown and dismissed on the UI thread, so run this there.
        if (mode == 0) {
            target.dialog.show();
        } else {
            target.dialog.dismiss();
        }
    }
}
