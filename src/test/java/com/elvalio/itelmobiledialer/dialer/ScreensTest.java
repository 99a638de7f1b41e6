/*
 * Robolectric tests of separate screens, each built on its own without the dialer service.
 * Settings rolls back a declined language change and refuses an address part over 255. Picking a
 * contact number fills the rate field or adds an SMS recipient with only its digits. The
 * notification list shows the newest row first and copies it to the clipboard on a long press.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.sms.NewSMSActivity;

import database.NotificationDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.recharge.listener.DialogClickListener;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void declinedLanguageChangeRestoresStoredLanguage() {
        // Position 1 is stored. Choosing position 2 brings up a confirmation, and declining it
        // must put the spinner back at 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putInt("language_iso_position", 1).commit();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.languageSpinner.setSelection(2);
        // The selection listener runs through the main looper, so it must be idled before the
        // dialog exists.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, settings.languageSpinner.getSelectedItemPosition());
    }

    @Test
    public void addressPartOver255IsRefused() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.serverAddressInput.setText("10.0.0.25");
        settings.serverAddressInput.append("6");
        assertEquals("10.0.0.25", settings.serverAddressInput.getText().toString());
    }

    @Test
    public void pickedNumberFillsTheRateField() {
        RateActivity rate = Robolectric.setupActivity(RateActivity.class);
        rate.numberList.add("+1 (202) 555-0100");
        // The first argument picks the target screen (0 for the rate screen here, 2 for SMS
        // below), and the index 0 picks numberList's first entry. Everything but digits is
        // removed, so "+1 (202) 555-0100" becomes "12025550100".
        new DialogClickListener(0, rate).onClick(null, 0);
        assertEquals("12025550100", rate.numberInput.getText().toString());
    }

    @Test
    public void pickedNumberBecomesRecipient() {
        NewSMSActivity sms = Robolectric.setupActivity(NewSMSActivity.class);
        sms.numberList.add("+880 1700-000001");
        // "+880 1700-000001" is reduced to "8801700000001", which becomes both the first
        // recipient's number and the text shown.
        new DialogClickListener(2, sms).onClick(null, 0);
        assertEquals("8801700000001", sms.recipients.get(0).number);
        assertEquals("8801700000001", sms.recipientsView.getText().toString());
    }

    @Test
    public void notificationsListedNewestFirstAndCopied() throws Exception {
        // Rows are written straight through the database helper, so the screen's loading is tested
        // without any other screen adding notifications.
        SQLiteDatabase db = NotificationDatabase.getInstance(RuntimeEnvironment.getApplication())
                .helper.getWritableDatabase();
        insert(db, "old", 1000L);
        insert(db, "new", 2000L);
        NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
        ListView list = activity.list;
        // The list loads asynchronously. This polls up to 100 times at 20 ms, about two seconds,
        // idling the main looper each time so the loaded results reach the adapter.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A ListView creates its row views only when measured and laid out; without this,
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView first = list.getChildAt(0).findViewById(com.sndana.k23432.R.id.notification_message);
        // The row dated 2000 comes before the row dated 1000, so "new" is first.
        assertEquals("new", first.getText().toString());
        list.getChildAt(0).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("new", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Adds one row to the notification table with its message text and a date in the date column.
     */
    private static void insert(SQLiteDatabase db, String message, long date) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("date", date);
        db.insert("notification", null, values);
    }
}
