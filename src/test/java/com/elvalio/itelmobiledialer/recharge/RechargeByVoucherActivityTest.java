/*
 * Robolectric tests of recharge by voucher, with the whole provisioning path running. setUp starts
 * a recharge server that reads voucher data and a provisioning server whose billing URL points to
 * it. It writes the provisioning address to SAVED_STUN_IP.txt, clears the loaded STUN state and
 * starts DialerService. It then waits until the service has loaded its settings before opening the
 * voucher screen. The recharge helper submits a voucher and number and returns the message of the
 * first finished result alert. tearDown stops the service and both servers.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import rechargeserver.RechargeServer;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeByVoucherActivityTest {
    private RechargeServer server;
    private RechargeByVoucherActivity activity;

    private ProvisioningServer provisioning;

    private ServiceController<DialerService> service;

    // The provisioning stand-in names the recharge stand-in as the billing URL; the service start provisions it.
    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the billing URL below uses the actual one.
        server = new RechargeServer(0, new File("stubs/rechargeserver/vouchers.txt"));
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("billing", "http://127.0.0.1:" + server.port() + "/recharge");
        provisioning = new ProvisioningServer(0, data);
        Context app = RuntimeEnvironment.getApplication();
        // The saved address list is "host:port;" entries, so the service asks this provisioning
        // server first.
        String saved = "127.0.0.1:" + provisioning.getPort() + ";";
        DialerUtils.writeFile(app, "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1001").commit();
        // Both statics keep their values between tests. Clearing them makes the service provision
        // again and lets the loop below tell when it has finished.
        StunProvider.stunInfo = null;
        ByteUtils.stunLoaded = false;
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        // Waits up to 100 × 100 ms, ten seconds. If loading never finishes, the screen still opens
        // and the recharge assertions fail.
        for (int i = 0; i < 100 && !ByteUtils.stunLoaded; i++) {
            Thread.sleep(100);
        }
        activity = Robolectric.setupActivity(RechargeByVoucherActivity.class);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.server.stop(0);
        provisioning.close();
    }

    private String recharge(String voucher, String number) throws InterruptedException {
        activity.voucherInput.setText(voucher);
        activity.numberInput.setText(number);
        activity.findViewById(R.id.recharge_button).performClick();
        // Polls up to 100 times at 50 ms, idling the main looper so posted dialogs appear. The
        // "Processing" alert is skipped, and null is returned if no result arrives in time.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing() && shadowOf(alert).getTitle().length() > 0
                    && !"Processing".contentEquals(shadowOf(alert).getTitle())) {
                // Dismissing the result keeps it from being taken as the answer to the next
                // recharge call.
                alert.dismiss();
                return shadowOf(alert).getMessage().toString();
            }
        }
        return null;
    }

    @Test
    public void eachServerCodeShowsItsMessage() throws Exception {
        // The first use of a voucher succeeds, the same voucher again is refused as a duplicate,
        // and another voucher with an unknown number is refused as an invalid user.
        assertEquals("Recharge Successful", recharge("1111222233334444", "8801700000001"));
        // The entered number is sent as the MSISDN form field.
        assertEquals("8801700000001", server.lastForm.get("MSISDN"));
        assertEquals("Recharge Failed, Duplicate Request", recharge("1111222233334444", "8801700000001"));
        assertEquals("Recharge Failed, Invalid User", recharge("5555666677778888", "8801799999999"));
    }

    @Test
    public void missingFieldsSendNothing() throws Exception {
        // An empty voucher is refused on the screen, and lastForm stays null because no request
        // reached the server.
        assertEquals("Recharge Failed", recharge("", "8801700000001"));
        assertNull(server.lastForm);
    }

    @Test
    public void reportScreenOpensOptions() {
        RechargeReportActivity report = Robolectric.setupActivity(RechargeReportActivity.class);
        // The options button on the report screen must open RechargeOptionsActivity.
        report.findViewById(R.id.options_button).performClick();
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(RechargeOptionsActivity.class.getName(), next.getComponent().getClassName());
    }
}
