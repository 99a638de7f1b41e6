/*
 * Dialog button handler whose mode picks both the action and the type of target. Mode 0 opens the
 * settings screen from the main dialer screen for a result, mode 1 puts the language spinner back
 * to its saved position, and any other mode reports a denied permission to a PermissionCallback
 * and cancels the dialog.
 */
package app.recharge.listener;

import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

import permission.PermissionCallback;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public ConfirmClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (mode) {
            case 0:
                ITelMobileDialerGUI iTelMobileDialerGUI = (ITelMobileDialerGUI) target;
                Intent iSetting = new Intent(iTelMobileDialerGUI, SettingsActivity.class);
                iSetting.putExtra("started_from", "mobilediaelrGui");
                // Request code 1 is what the dialer screen receives back when settings closes; the
                // started_from extra tells settings which screen opened it.
                iTelMobileDialerGUI.startActivityForResult(iSetting, 1);
                return;
            case 1:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                // Falls back to position 0 when no language position has been saved.
                settingsActivity.languageSpinner.setSelection(settingsActivity.preferences.getInt("language_iso_position", 0));
                return;
            default:
                ((PermissionCallback) target).onDenied();
                // The callback runs first, then cancel, which also fires any cancel listener set
                // on the dialog.
                dialog.cancel();
        }
    }
}
