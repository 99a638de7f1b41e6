/*
 * Dialog button handler for the main dialer screen. Modes 0 and any unlisted value call
 * onDialogFinished, mode 1 opens the system Wi-Fi settings and flags that, mode 2 finishes the
 * screen, and modes 3 and 4 show dialogs 14 and 13 with arguments freshly built by
 * buildDialogArgs.
 */
package app.recharge.listener;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public final class GuiDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ITelMobileDialerGUI gui;

    public GuiDialogClickListener(ITelMobileDialerGUI gui, int mode) {
        this.mode = mode;
        this.gui = gui;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ITelMobileDialerGUI gui = this.gui;
        switch (mode) {
            case 0:
                gui.onDialogFinished();
                return;
            case 1:
                gui.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                // Marks that the Wi-Fi settings screen was opened from this dialog.
                gui.openedWifiSettings = true;
                return;
            case 2:
                gui.finish();
                return;
            case 3:
                // Dialog 14 is the one GuiCancelListener mode 1 dismisses when it is cancelled.
                gui.showAppDialog(14, gui.buildDialogArgs());
                return;
            case 4:
                gui.showAppDialog(13, gui.buildDialogArgs());
                return;
            default:
                gui.onDialogFinished();
        }
    }
}
