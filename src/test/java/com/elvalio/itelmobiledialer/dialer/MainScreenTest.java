/*
 * Robolectric tests that drive the dialer's main screen through launch.Start and check its labels,
 * its status dialog, its notification, its menu and the button words of the screens the menu
 * opens. freshProcess resets the static state that survives between tests, starts a top-up server
 * and a money-transfer server on free ports and writes their addresses into the provisioning
 * Properties that each launch reads. stop destroys the dialer service and closes both servers. The
 * helpers open, saveAccount and assertWords work together. Each menu click or button press queues
 * one started intent, and the next open call consumes it, checks its class and builds that screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import static launch.Start.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.profileinstaller.MoneyTransferConnection;

import app.topup.TopUpClient;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeByVoucherActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeOptionsActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sndana.k23432.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import launch.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.MoneyTransferServer;
import servers.TopUpServer;
import standin.ProvisioningServer;

/** The main screen from the program's start (launch.Start): what it shows, the screens it opens, the notification, the words. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Provisioning settings loaded fresh for each test and then edited, so changes made by one
     * test never reach the next; the tests hand it to Start.launch.
     */
    Properties data;
    TopUpServer topUp;
    MoneyTransferServer money;

    /** Statics as a new process has them; the top-up and money-transfer stand-ins provisioned, and their account. */
    @Before
    public void freshProcess() throws Exception {
        // These statics and cached client instances keep their values between tests in the same
        // run, so they are set back to known values here. Clearing the instances makes the next
        // use connect to this test's server port rather than reuse an earlier test's connection.
        Start.newProcess();
        ITelMobileDialerGUI.statusText = "";
        ITelMobileDialerGUI.balanceText = "";
        ITelMobileDialerGUI.registered = false;
        TopUpClient.instance = null;
        MoneyTransferConnection.instance = null;
        data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        // Only bob is listed as a user, so launching as "nobody" in other tests produces the
        // blocked status.
        data.setProperty("users", "bob");
        // Port 0 lets the server pick any free port; port() then reports the one in use, which is
        // written into the provisioning data below.
        topUp = new TopUpServer(0, "stubs/servers/topup.txt");
        topUp.start();
        money = new MoneyTransferServer(0, "stubs/servers/money.txt");
        money.start();
        data.setProperty("topup", "127.0.0.1:" + topUp.port());
        data.setProperty("moneytransfer", "127.0.0.1:" + money.port());
        // The account the screens log in with. commit() writes synchronously, so the values are
        // stored before any launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "8801700000001").putString("password", "4321").commit();
    }

    @After
    public void stop() throws Exception {
        // Tests that never launch leave no service, hence the null check.
        if (Start.service != null) {
            Start.service.destroy();
        }
        topUp.close();
        money.close();
    }

    @Test
    public void startPrintsWhatTheMainScreenShowsOnceRegistered() throws Exception {
        // Start.start prints to System.out, so output goes into a buffer for the duration of the
        // call. The finally block restores the real stream even if start throws, so later tests
        // still print normally.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            new Start().start();
        } finally {
            System.setOut(out);
        }
        assertEquals("registration: Registered\nstatus: Registered\nbalance: Balance: 5.00 USD\n", printed.toString());
    }

    @Test
    public void statusDialogShowsTheRegistrationAndBalance() throws Exception {
        // With no active network, the launch shows an alert whose neutral button opens the status
        // dialog; this test reaches that dialog that way.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ITelMobileDialerGUI gui = Start.launch("bob", data);
        Start.awaitRegistration();
        assertEquals(gui.getString(R.string.registered), gui.registrationView.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work posted to the main looper so the status dialog is shown before it is read.
        // Its message joins the registration text and the balance with a newline.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registered\nBalance: 5.00 USD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void blockedAccountIsShownOnTheMainScreen() throws Exception {
        ITelMobileDialerGUI gui = Start.launch("nobody", data);
        // The blocked answer arrives off the main thread, so this waits until any status text
        // appears before comparing it.
        await(() -> gui.statusView.getText().length() > 0);
        assertEquals(gui.getString(R.string.status_blocked), gui.statusView.getText().toString());
        assertEquals(gui.getString(R.string.not_registered), gui.registrationView.getText().toString());
        assertEquals(gui.getString(R.string.status_blocked), Start.notificationTitle(gui));
    }

    @Test
    public void notificationFollowsTheRegistration() throws Exception {
        Start.launch("bob", data);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification exists straight after launch, before registration finishes. Once
        // registered, the same notification (id 1) carries "Registered" as its title and the
        // balance as its text.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Start.awaitRegistration();
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Registered", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Balance: 5.00 USD", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** An account provisioning does not know, saved in Settings, ends the shown registration; corrected there, it registers without a restart. */
    @Test
    public void blockedAccountCorrectedInSettingsRegisters() throws Exception {
        ITelMobileDialerGUI gui = Start.launch("bob", data);
        Start.awaitRegistration();
        saveAccount(gui, "nobody");
        // Saving an unknown account is handled asynchronously, so this waits for the blocked
        // status.
        await(() -> gui.getString(R.string.status_blocked).equals(gui.statusView.getText().toString()));
        assertEquals(gui.getString(R.string.not_registered), gui.registrationView.getText().toString());
        // The balance from the earlier registration is cleared along with the registration label.
        assertEquals("", gui.balanceView.getText().toString());
        assertEquals(gui.getString(R.string.status_blocked), Start.notificationTitle(gui));
        // Saving the known account again registers without relaunching, shown when the balance
        // text returns.
        saveAccount(gui, "bob");
        await(() -> "Balance: 5.00 USD".equals(gui.balanceView.getText().toString()));
        assertEquals(gui.getString(R.string.registered), gui.registrationView.getText().toString());
    }

    /** Enters the account in Settings, opened from the main screen's menu, and saves it. */
    static void saveAccount(ITelMobileDialerGUI gui, String account) {
        // Menu item ids here follow the positions checked in menuOpensEachScreen: 4 opens mobile
        // top-up, 5 opens money transfer and 6 opens Settings. open() asserts the class, so a
        // changed id fails there.
        shadowOf(gui).clickMenuItem(6);
        SettingsActivity settings = (SettingsActivity) open(gui, SettingsActivity.class);
        // The account name is typed into opCodeInput.
        settings.opCodeInput.setText(account);
        settings.findViewById(R.id.save_button).performClick();
        // Lets the save's posted work run before the caller starts waiting on its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        ITelMobileDialerGUI gui = Start.launch("bob", data);
        Start.awaitRegistration();
        // RoboMenu collects the items that onCreateOptionsMenu adds, so their titles, count and
        // ids can be read without a real options menu.
        Menu menu = new RoboMenu(gui);
        gui.onCreateOptionsMenu(menu);
        List<String> names = Arrays.asList("Rates", "Notifications", "New SMS", "Recharge", "Mobile top-up", "Money transfer", "Settings");
        List<Class<? extends Activity>> screens = Arrays.asList(RateActivity.class, NotificationActivity.class, NewSMSActivity.class,
                RechargeReportActivity.class, MobileTopUpActivity.class, MoneyTransferActivity.class, SettingsActivity.class);
        // Checking the count first catches an added or missing item that the per-position title
        // check alone would not.
        assertEquals(names.size(), menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(names.get(i), menu.getItem(i).getTitle().toString());
            // Clicking an item queues that screen's intent. open() then consumes it and asserts
            // that it is screens.get(i).
            shadowOf(gui).clickMenuItem(menu.getItem(i).getItemId());
            Activity screen = open(gui, screens.get(i));
            // The recharge report is checked two levels deeper: its options button must open
            // RechargeOptionsActivity, and that screen's voucher button must open
            // RechargeByVoucherActivity.
            if (screen instanceof RechargeReportActivity) {
                open(open(screen, R.id.options_button, RechargeOptionsActivity.class), R.id.voucher_button, RechargeByVoucherActivity.class);
            }
        }
    }

    @Test
    public void topUpAndMoneyTransferButtonsHaveWords() throws Exception {
        ITelMobileDialerGUI gui = Start.launch("bob", data);
        Start.awaitRegistration();
        shadowOf(gui).clickMenuItem(4);
        MobileTopUpActivity top = (MobileTopUpActivity) open(gui, MobileTopUpActivity.class);
        assertWords(top, R.id.clear_number, R.string.contacts, R.id.submit_button, R.string.submit, R.id.back_button, R.string.back);
        // The amount choices come from the top-up server after the screen opens, so the test waits
        // until both entries have arrived.
        await(() -> top.amountSpinner.getCount() == 2);
        top.numberInput.setText("01711111111");
        top.amountInput.setText("100");
        top.findViewById(R.id.submit_button).performClick();
        // Submitting waits for a server answer before starting the confirmation screen, so the
        // test waits until an intent is queued. open() would otherwise find none.
        await(() -> shadowOf(top).peekNextStartedActivity() != null);
        assertWords(open(top, ConfirmTopUpActivity.class), R.id.confirm_button, R.string.confirm, R.id.back_button, R.string.back);

        shadowOf(gui).clickMenuItem(5);
        MoneyTransferActivity transfer = (MoneyTransferActivity) open(gui, MoneyTransferActivity.class);
        // The form fragment and its spinner are created only after the screen's login and lookups.
        // The null check comes first so the poll does not throw while they are still missing.
        await(() -> transfer.form.accountTypeSpinner != null && transfer.form.accountTypeSpinner.getCount() == 2);
        assertWords(transfer, R.id.pick_account_number, R.string.contacts, R.id.pick_notification_number, R.string.contacts,
                R.id.submit_button, R.string.submit);
        transfer.form.accountNumberInput.setText("01711111111");
        transfer.form.amountInput.setText("100");
        transfer.form.notificationNumberInput.setText("01722222222");
        transfer.findViewById(R.id.submit_button).performClick();
        // The confirmation is a fragment in the same activity rather than a new screen, so
        // readiness is judged by isAdded().
        await(() -> transfer.confirmFragment.isAdded());
        assertWords(transfer, R.id.confirm_button, R.string.confirm, R.id.back_button, R.string.back);
        transfer.findViewById(R.id.confirm_button).performClick();
        // The password dialog's OK button shows the platform's standard OK string.
        assertEquals(gui.getString(android.R.string.ok),
            ((Button) transfer.confirmFragment.passwordDialog.findViewById(R.id.ok_button)).getText().toString());
    }

    /** The screen that from asked for last, set up from its intent. */
    static Activity open(Activity from, Class<? extends Activity> screen) {
        // Idling first runs any startActivity call still posted to the main looper.
        // getNextStartedActivity removes the intent it returns, so each call consumes exactly one.
        // If nothing was started, the intent is null and the test fails on getComponent().
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume with the same intent, so any
        // extras the caller put in it reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Presses the button on from, then returns the screen that the press opened.
     */
    static Activity open(Activity from, int button, Class<? extends Activity> screen) {
        from.findViewById(button).performClick();
        return open(from, screen);
    }

    /** Pairs of button id and the word it shows. */
    static void assertWords(Activity screen, int... idsAndWords) {
        // The arguments are read two at a time, a view id followed by the string id it must show.
        // For example, (R.id.submit_button, R.string.submit) checks that the submit button's text
        // equals the text of R.string.submit. An odd count makes the last read go past the end of
        // the array. The cast works for buttons because Button extends TextView.
        for (int i = 0; i < idsAndWords.length; i += 2) {
            View button = screen.findViewById(idsAndWords[i]);
            assertEquals(screen.getString(idsAndWords[i + 1]), ((TextView) button).getText().toString());
        }
    }
}
