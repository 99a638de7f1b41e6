/*
 * Checks the dialogs RootActivity shows, chosen by a StunInfo object serialized into a file whose
 * name ends with the stored op code. setUp stores op code 1001, and save writes to the matching
 * file before each launch. A default StunInfo gives the blocked dialog, whose positive button
 * deletes the file and schedules an alarm. A restricted-country message gives a dialog that
 * finishes the activity both by its negative button and by cancelling. A switch address with an
 * update URL gives a notice whose cancellation opens the main screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RootDialogsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The op code must match the "1001" suffix of the file name used by save, or RootActivity
        // would not find the saved StunInfo.
        context.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1001").commit();
    }

    private void save(StunInfo info) throws Exception {
        // Mode 0 (private) replaces any earlier file, so each test sees only the object it saves.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("STUN_INFO_1001", 0))) {
            out.writeObject(info);
        }
    }

    private AlertDialog start() {
        Robolectric.setupActivity(RootActivity.class);
        // Returns the most recently shown dialog, which is the one RootActivity opens during
        // setup.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void blockedAnswerShowsDialogAndRestartDeletesItAndRelaunches() throws Exception {
        // A StunInfo with no fields set leads to the blocked-status message.
        save(new StunInfo());
        AlertDialog dialog = start();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(com.sndana.k23432.R.string.status_blocked), Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Restarting removes the saved answer and relaunches through AlarmManager, so a scheduled
        // alarm is the sign of the relaunch.
        assertFalse(new File(context.getFilesDir(), "STUN_INFO_1001").exists());
        assertNotNull(Shadows.shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void exitAndCancelFinish() throws Exception {
        StunInfo restricted = new StunInfo();
        restricted.restrictedCountryErrorMsg.append("Not in your country");
        save(restricted);
        RootActivity first = Robolectric.setupActivity(RootActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());
        // The saved file is still there, so a second launch shows the same dialog, and cancelling
        // it must finish this activity too.
        RootActivity second = Robolectric.setupActivity(RootActivity.class);
        ShadowAlertDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());
    }

    @Test
    public void cancellingTheNoticeOpensTheMainScreen() throws Exception {
        StunInfo update = new StunInfo();
        // A switch address and port together with an update URL give a notice instead of the
        // blocked or restricted dialogs.
        update.switchIPInt = 0x7F000001;
        update.SWITCH_PORT = 5060;
        update.autoUpdateUrl.append("http://127.0.0.1/update");
        save(update);
        RootActivity activity = Robolectric.setupActivity(RootActivity.class);
        ShadowAlertDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(ITelMobileDialerGUI.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
