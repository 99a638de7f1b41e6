/*
 * Checks the main screen's start-up dialogs and how it shows service state. With no account set,
 * the dialog's positive button opens SettingsActivity for a result, with an extra saying where it
 * was started from. With no active network, the button opens Wi-Fi settings and sets a flag. A
 * service created alongside the screen pushes balance and registration changes to its views once
 * the main looper runs.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.sndana.k23432.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ITelMobileDialerGUITest {
    @Test
    public void accountDialogOpensSettingsForResult() {
        ITelMobileDialerGUI gui = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        // The latest dialog is the one shown during setup, so its message shows which start-up
        // case was met.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gui.getString(R.string.account_not_set), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Started for a result rather than plainly, so the screen can act on what settings
        // returns.
        Intent settings = shadowOf(gui).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("mobilediaelrGui", settings.getStringExtra("started_from"));
    }

    @Test
    public void networkDialogOpensWifiSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the screen finds no connection at start-up and shows its
        // network dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        ITelMobileDialerGUI gui = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(gui).getNextStartedActivity().getAction());
        assertTrue(gui.openedWifiSettings);
    }

    @Test
    public void serviceStateReachesTheScreen() {
        ITelMobileDialerGUI gui = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        ServiceController<DialerService> controller = Robolectric.buildService(DialerService.class).create();
        DialerService service = controller.get();
        service.setBalanceText("Balance: 5 USD");
        service.setRegistrationState(true);
        // The views are read only after the main looper is idled, which is where the service's
        // updates are delivered.
        ShadowLooper.idleMainLooper();
        assertEquals("Balance: 5 USD", gui.balanceView.getText().toString());
        assertEquals(gui.getString(R.string.registered), gui.registrationView.getText().toString());
        // Destroying the service stops it from running on into later tests.
        controller.destroy();
    }
}
