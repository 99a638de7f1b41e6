package com.elvalio.itelmobiledialer.topup;

import static launch.Start.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.profileinstaller.MoneyTransferConnection;

import app.notification.WorkerTaskTest;
import app.topup.TopUpClient;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import servers.MoneyTransferServer;
import servers.TopUpServer;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class MobileTopUpActivityTest {
    TopUpServer server;

    @Before
    public void start() throws Exception {
        server = new TopUpServer(0, "stubs/servers/topup.txt");
        server.start();
        TopUpClient.instance = null;
        SIPProvider.topUpServerAddress = new InetSocketAddress("127.0.0.1", server.port());
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "8801700000001").putString("password", "4321").commit();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    // Submits the number and opens the confirmation screen that the top-up screen starts.
    static ConfirmTopUpActivity submit(MobileTopUpActivity activity, String number) throws Exception {
        activity.numberInput.setText(number);
        activity.findViewById(R.id.submit_button).performClick();
        // peek leaves the intent queued; getNextStartedActivity then takes it. Robolectric does
        // not launch the activity itself, so it is built from that intent.
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirm = Shadows.shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ConfirmTopUpActivity.class, confirm).setup().get();
    }

    static String confirm(ConfirmTopUpActivity confirmActivity) throws Exception {
        // The result is emptied first, so the wait below ends on the new answer and not on the
        // previous one; this is what lets confirm run twice on one screen.
        confirmActivity.result.setText("");
        confirmActivity.findViewById(R.id.confirm_button).performClick();
        await(() -> confirmActivity.result.getText().length() > 0);
        return confirmActivity.result.getText().toString();
    }

    @Test
    public void topUpListsCountriesOperatorsAmountsAndIsSentAgainOnTheSameScreen() throws Exception {
        MobileTopUpActivity activity = Robolectric.setupActivity(MobileTopUpActivity.class);
        // The country, operator and amount lists are loaded from stubs/servers/topup.txt, two
        // entries each.
        await(() -> activity.countrySpinner.getCount() == 2);
        await(() -> activity.operatorSpinner.getCount() == 2);
        await(() -> activity.amountSpinner.getCount() == 2);
        // No number has been entered yet, so submit shows the toast asking for one and starts
        // nothing.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.please_entery_mobile_number), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.amount_input)).setText("100");
        activity.amountSpinner.setSelection(1);
        ConfirmTopUpActivity confirmActivity = submit(activity, "01711111111");
        assertEquals("0.85 USD", ((TextView) confirmActivity.findViewById(R.id.total_cost)).getText().toString());
        assertEquals("Topped up 01711111111 with 100 BDT", confirm(confirmActivity));
        // the client has logged out; Confirm again and a second top-up reconnect with the session they hold
        assertEquals("Unknown top-up", confirm(confirmActivity));
        // Back returns to the top-up screen, where a new number is submitted and confirmed as a
        // new top-up.
        confirmActivity.findViewById(R.id.back_button).performClick();
        assertEquals("Topped up 01733333333 with 100 BDT", confirm(submit(activity, "01733333333")));
    }

    @Test
    public void amountIdsOfAnyByteReachTheServer() throws Exception {
        MobileTopUpActivity activity = Robolectric.setupActivity(MobileTopUpActivity.class);
        await(() -> activity.amountSpinner.getCount() == 2);
        // Choosing the second country switches the operator list to that country's operator, whose
        // amount list has one entry.
        activity.countrySpinner.setSelection(1);
        await(() -> "Ncell".equals(String.valueOf(activity.operatorSpinner.getSelectedItem())));
        await(() -> activity.amountSpinner.getCount() == 1);
        ((TextView) activity.findViewById(R.id.amount_input)).setText("100");
        ConfirmTopUpActivity confirmActivity = submit(activity, "9779800000000");
        assertEquals("0.75 USD", ((TextView) confirmActivity.findViewById(R.id.total_cost)).getText().toString());
    }

    @Test
    public void answersWhoseHeaderArrivesInPartsAreRead() throws Exception {
        server.split = true;
        MobileTopUpActivity activity = Robolectric.setupActivity(MobileTopUpActivity.class);
        await(() -> activity.amountSpinner.getCount() == 2);
    }

    @Test
    public void clearPicksANumberFromContacts() throws Exception {
        // Serves the contact row the pick result points at, under the authority
        // com.android.contacts.
        Robolectric.setupContentProvider(WorkerTaskTest.Contacts.class, "com.android.contacts");
        MobileTopUpActivity activity = Robolectric.setupActivity(MobileTopUpActivity.class);
        activity.numberInput.setText("0171");
        // Clear empties the field and starts a contact pick for a result with request code 12321.
        activity.findViewById(R.id.clear_number).performClick();
        assertEquals("", activity.numberInput.getText().toString());
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12321, pick.requestCode);
        // Returning row 1 as the picked contact fills the field with that row's number.
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("+1 (202) 555-0100", activity.numberInput.getText().toString());
    }

    @Test
    public void provisionedAddressesReachTheTopUpAndMoneyTransferStandIns() throws Exception {
        MoneyTransferServer money = new MoneyTransferServer(0, "stubs/servers/money.txt");
        money.start();
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("topup", "127.0.0.1:" + server.port());
        data.setProperty("moneytransfer", "127.0.0.1:" + money.port());
        ProvisioningServer provisioning = new ProvisioningServer(0, data);
        Context app = RuntimeEnvironment.getApplication();
        String saved = "127.0.0.1:" + provisioning.getPort() + ";";
        DialerUtils.writeFile(app, "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1001").commit();
        SIPProvider.topUpServerAddress = null;
        StunProvider.stunInfo = null;
        ByteUtils.stunLoaded = false;
        MoneyTransferConnection.instance = null;
        // startCommand runs the service as started; the wait then lasts until provisioning has
        // been loaded.
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        await(() -> ByteUtils.stunLoaded);
        try {
            MobileTopUpActivity activity = Robolectric.setupActivity(MobileTopUpActivity.class);
            await(() -> activity.countrySpinner.getCount() == 2);
            MoneyTransferActivity moneyScreen = Robolectric.setupActivity(MoneyTransferActivity.class);
            await(() -> moneyScreen.form.countrySpinner != null && moneyScreen.form.countrySpinner.getCount() == 2);
        } finally {
            service.destroy();
            provisioning.close();
            money.close();
        }
    }

    @Test
    public void wrongKeyIsRefusedAtLogin() throws Exception {
        // 0000 replaces the password 4321 stored in start, so login fails, the failure toast shows
        // and no countries are loaded.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("password", "0000").commit();
        MobileTopUpActivity activity = Robolectric.setupActivity(MobileTopUpActivity.class);
        await(() -> activity.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.countrySpinner.getCount());
    }
}
