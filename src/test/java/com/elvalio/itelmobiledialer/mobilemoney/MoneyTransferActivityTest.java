/*
 * Robolectric tests of the money-transfer screen against a local MoneyTransferServer that answers
 * from stubs/servers/money.txt. start resets the shared connection and login flag, points BankList
 * at the server's port and stores the account whose password is 4321. openConfirmation logs in,
 * waits for the lists and submits a filled form. The tests then cover the charged total, the
 * password check, the logged row, a zero amount, answers split into parts, a missing server and
 * selections kept after going back. The last three tests cover transfers over the review limit,
 * whose ids are stored and then cleared by a status check after the next login.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static launch.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.profileinstaller.MoneyTransferConnection;

import app.moneytransfer.AppState;
import app.moneytransfer.MoneyTransferFormFragment;

import com.elvalio.itelmobiledialer.util.BankList;
import com.sndana.k23432.R;

import database.NotificationDatabase;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servers.MoneyTransferServer;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {
    /**
     * Started fresh on a free port for each test and closed in stop().
     */
    MoneyTransferServer server;
    MoneyTransferActivity activity;
    /**
     * Kept so reviewedTransferThenReopen can take the same screen through pause, stop and destroy.
     */
    ActivityController<MoneyTransferActivity> screen;

    @Before
    public void start() throws Exception {
        server = new MoneyTransferServer(0, "stubs/servers/money.txt");
        server.start();
        // Both statics outlive a test, so they are cleared to make each test connect and log in
        // again.
        MoneyTransferConnection.instance = null;
        AppState.loggedIn = false;
        // The screen reaches the money-transfer server through this address.
        BankList.getInstance(RuntimeEnvironment.getApplication()).server = new InetSocketAddress("127.0.0.1", server.port());
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "8801700000001").putString("password", "4321").commit();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    // Logs in, lists countries and services, gets the charges and fills the form up to the confirmation page.
    MoneyTransferFormFragment openConfirmation(String amount) throws Exception {
        screen = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        activity = screen.get();
        MoneyTransferFormFragment form = activity.form;
        // The country and account-type spinners exist only after login and the lists arrive. The
        // null check keeps the poll from throwing before the form's views are built.
        await(() -> form.countrySpinner != null && form.countrySpinner.getCount() == 2);
        await(() -> form.accountTypeSpinner.getCount() == 2);
        form.accountNumberInput.setText("01711111111");
        form.amountInput.setText(amount);
        form.notificationNumberInput.setText("01722222222");
        // The click starts the request and returns at once, so callers wait for the confirmation
        // fragment or read the alert it shows.
        activity.findViewById(R.id.submit_button).performClick();
        return form;
    }

    @Test
    public void transferIsChargedConfirmedSentAndLogged() throws Exception {
        openConfirmation("100");
        await(() -> activity.confirmFragment.isAdded());
        TextView total = activity.findViewById(R.id.total_cost);
        // The server's charges are added to the amount, so 100 gives a total of 103.00.
        assertEquals("103.00", total.getText().toString());
        assertEquals("Bangladesh", ((TextView) activity.findViewById(R.id.country_name)).getText().toString());

        activity.findViewById(R.id.confirm_button).performClick();
        // "1111" differs from the stored "4321", so the dialog shows an error and sends nothing.
        activity.confirmFragment.passwordInput.setText("1111");
        activity.confirmFragment.passwordDialog.findViewById(R.id.ok_button).performClick();
        assertEquals(activity.getString(R.string.password_is_not_correct), activity.confirmFragment.errorMessage.getText().toString());

        activity.confirmFragment.passwordInput.setText("4321");
        activity.confirmFragment.passwordDialog.findViewById(R.id.ok_button).performClick();
        // transferPending is a static flag that stays set while a transfer is in flight.
        await(() -> !MoneyTransferActivity.transferPending);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Sent 100 to 01711111111, charged 103.00", message.getText().toString());
        // Newest row first by rowid. The logged amount carries the currency, and status 1 marks
        // this sent transfer.
        Cursor row = NotificationDatabase.getInstance(activity).helper.getReadableDatabase()
                .rawQuery("SELECT number, amount, status FROM mobilemoneylog ORDER BY rowid DESC", null);
        assertTrue(row.moveToFirst());
        assertEquals("01711111111 100 BDT 1", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
    }

    static String latestMessage() {
        // Reads the message view of the last dialog shown; it throws if no dialog with that view
        // exists.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void zeroAmountIsRefusedBeforeAnyRequest() throws Exception {
        MoneyTransferFormFragment form = openConfirmation("0");
        // The zero amount is refused with an alert as soon as the form is submitted.
        assertEquals(form.getString(R.string.zero_amount_alert), latestMessage());
    }

    @Test
    public void answersThatArriveInPartsAreRead() throws Exception {
        // Makes the server send each answer in pieces. The same 103.00 total proves the pieces are
        // put back together.
        server.split = true;
        openConfirmation("100");
        await(() -> activity.confirmFragment.isAdded());
        assertEquals("103.00", ((TextView) activity.findViewById(R.id.total_cost)).getText().toString());
    }

    @Test
    public void serverGoneShowsNotConnected() throws Exception {
        // The server closes before the screen opens, so the first connection fails and the
        // not-connected message appears.
        server.close();
        activity = Robolectric.setupActivity(MoneyTransferActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(activity.getString(R.string.not_connected_to_server), latestMessage());
    }

    @Test
    public void backFromConfirmationKeepsTheChosenCountryAndTypes() throws Exception {
        activity = Robolectric.setupActivity(MoneyTransferActivity.class);
        MoneyTransferFormFragment form = activity.form;
        await(() -> form.countrySpinner != null && form.countrySpinner.getCount() == 2);
        // Choosing country 1 reloads the transaction types, and the wait ends once they show
        // "eSewa" first. Types 1 and 1 then give Khalti and Agent, and the confirmation names
        // Nepal.
        form.countrySpinner.setSelection(1);
        await(() -> form.transactionTypeSpinner.getCount() == 2 && "eSewa".equals(form.transactionTypeSpinner.getItemAtPosition(0)));
        form.transactionTypeSpinner.setSelection(1);
        await(() -> form.accountTypeSpinner.getCount() == 2);
        form.accountTypeSpinner.setSelection(1);
        form.accountNumberInput.setText("9779800000000");
        form.amountInput.setText("100");
        activity.findViewById(R.id.submit_button).performClick();
        await(() -> activity.confirmFragment.isAdded());
        assertEquals("Nepal", ((TextView) activity.findViewById(R.id.country_name)).getText().toString());
        activity.confirmFragment.getView().findViewById(R.id.back_button).performClick();
        await(() -> form.isAdded() && form.accountTypeSpinner.getCount() == 2);
        // Going back must leave all three choices as they were, not reset them to the first
        // entries.
        assertEquals("Nepal Khalti Agent", form.countrySpinner.getSelectedItem() + " "
                + form.transactionTypeSpinner.getSelectedItem() + " " + form.accountTypeSpinner.getSelectedItem());
    }

    // A transfer over the review limit, sent with the right password: it is logged for a status check.
    NotificationDatabase reviewedTransfer() throws Exception {
        // 2000 is over the review limit, so after the right password the transfer's id is stored
        // for a later status check rather than being finished.
        openConfirmation("2000");
        await(() -> activity.confirmFragment.isAdded());
        activity.findViewById(R.id.confirm_button).performClick();
        activity.confirmFragment.passwordInput.setText("4321");
        activity.confirmFragment.passwordDialog.findViewById(R.id.ok_button).performClick();
        NotificationDatabase db = NotificationDatabase.getInstance(activity);
        await(() -> db.getTransactionIds().length == 1);
        return db;
    }

    // A transfer under review, then Home: the screen is destroyed and opened again.
    NotificationDatabase reviewedTransferThenReopen() throws Exception {
        NotificationDatabase db = reviewedTransfer();
        // Like pressing Home and losing the screen: the old activity is destroyed and a new one is
        // set up with a new login.
        screen.pause().stop().destroy();
        activity = Robolectric.setupActivity(MoneyTransferActivity.class);
        return db;
    }

    @Test
    public void reopenedScreenChecksTransfersUnderReviewAfterItsLogin() throws Exception {
        NotificationDatabase db = reviewedTransferThenReopen();
        // The login of the reopened screen checks the stored transfer and removes its id. Two
        // countries show that the form loaded normally afterwards.
        await(() -> db.getTransactionIds().length == 0);
        assertEquals(2, activity.form.countrySpinner.getCount());
    }

    @Test
    public void transferTimeoutLeavesTheLeftScreenAlone() throws Exception {
        reviewedTransferThenReopen();
        await(() -> activity.form.countrySpinner != null && activity.form.countrySpinner.getCount() == 2);
        // Moves the main looper clock 61 seconds ahead, past a transfer timeout. The form of the
        // new screen must still be shown, so the timeout does not act on this screen.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.form.isAdded());
    }

    @Test
    public void reviewedTransferIsLoggedAndItsStatusCheckedOnNextLogin() throws Exception {
        NotificationDatabase db = reviewedTransfer();
        // startOver logs in again within the same activity, and that login's status check clears
        // the stored id.
        activity.startOver();
        await(() -> db.getTransactionIds().length == 0);
    }
}
