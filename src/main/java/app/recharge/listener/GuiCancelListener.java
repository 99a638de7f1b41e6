/*
 * Cancel handler for dialogs on the main dialer screen: mode 0 finishes the screen, mode 1
 * dismisses dialog 14, and any other mode calls onDialogFinished.
 */
package app.recharge.listener;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public final class GuiCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final ITelMobileDialerGUI gui;

    public GuiCancelListener(ITelMobileDialerGUI gui, int mode) {
        this.mode = mode;
        this.gui = gui;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        ITelMobileDialerGUI gui = this.gui;
        switch (mode) {
            case 0:
                gui.finish();
                return;
            case 1:
                // 14 is the same dialog id that GuiDialogClickListener shows in its mode 3.
                gui.dismissDialog(14);
                return;
            default:
                gui.onDialogFinished();
        }
    }
}
