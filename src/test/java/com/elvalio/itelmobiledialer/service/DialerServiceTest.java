/*
 * Robolectric tests that start DialerService the way the app does and check what it does against
 * local provisioning, switch and top-up servers. Each test begins from reset(), which clears
 * statics the service shares across tests. launch() or launchProvisioned() then builds the service
 * from the intent RootActivity asked for. launchProvisioned() points the saved provisioning
 * address at a local server, waits until the provisioning answer is loaded and a transport exists,
 * and only then closes that server. The tests then drive the running service with broadcasts and
 * screens and poll shared state with await until the expected result appears.
 */
package com.elvalio.itelmobiledialer.service;

import static launch.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import app.topup.TopUpClient;
import app.transport.UdpSocketManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Properties;

import servers.TopUpServer;
import launch.Start;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {
    /**
     * The last launched service; stop() destroys it so one test's provider does not keep running
     * into the next test.
     */
    ServiceController<DialerService> controller;
    SharedPreferences preferences;

    @Before
    public void reset() {
        // The same preferences file the service reads its account and credentials from; mode 0 is
        // private.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        Start.newProcess();
        // Statics outlive a test, so a rate server or connection state set by an earlier test is
        // cleared here.
        SIPProvider.rateServerAddress = null;
        DialerService.connectionState = -1;
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        SIPProvider.isRunning = false;
    }

    /** Launches RootActivity and starts the service it asks for. */
    DialerService launch() {
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // getNextStartedService returns the intent RootActivity passed to startService, so the
        // service is created with exactly what the app would send; startCommand(0, 1) then
        // delivers it with no flags and start id 1.
        controller = Robolectric.buildService(DialerService.class, shadowOf(root).getNextStartedService()).create();
        return controller.startCommand(0, 1).get();
    }

    /** Launches with the provisioning stand-in handing the account the switch and rate server at address (tcp "1": TCP signalling). */
    DialerService launchProvisioned(String account, String address, String tcp) throws Exception {
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("users", account);
        data.setProperty("switch", address);
        data.setProperty("rate", address);
        data.setProperty("protocols", "0,0," + address);
        data.setProperty("tcp", tcp);
        ProvisioningServer server = new ProvisioningServer(0, data);
        try {
            preferences.edit().putString("op_code", account).commit();
            String saved = "127.0.0.1:" + server.getPort() + ";";
            DialerUtils.writeFile(RuntimeEnvironment.getApplication(), "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
            DialerService service = launch();
            // The provisioning answer must be loaded and the transport created before the finally
            // block closes the server; after that the service goes on with what it already
            // received.
            await(() -> ByteUtils.stunLoaded && service.sipProvider.socket != null);
            return service;
        } finally {
            server.close();
        }
    }

    @Test
    public void rateScreenAsksTheProvisionedRateServerAndShowsTheRate() throws Exception {
        standin.SwitchStandIn standIn = new standin.SwitchStandIn(0, "stubs/standin/switch-data.txt");
        standIn.start();
        try {
            // tcp "0" selects UDP signalling, which the cast to UdpSocketManager in the next await
            // relies on.
            DialerService service = launchProvisioned("5551001", "127.0.0.1:" + standIn.socket.getLocalPort(), "0");
            // The UDP transport has opened its socket (the one it opens for the first REGISTER).
            await(() -> !((UdpSocketManager) service.sipProvider.socket).sockets.isEmpty());
            RateActivity rates = Robolectric.setupActivity(RateActivity.class);
            rates.numberInput.setText("8801711");
            // The rate query must reach the switch as an INFO naming the dialled number, and the
            // rate shown in the toast comes back from that switch.
            rates.findViewById(R.id.rate_button).performClick();
            await(() -> "Rate for 8801711: 0.02 USD/min".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(standIn.received.stream().anyMatch(r -> r.startsWith("INFO ") && r.contains("DialedNumber: 8801711")));
        } finally {
            standIn.close();
        }
    }

    @Test
    public void networkChangeWithANewAddressChecksTheNetworkAndRegistersAgain() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        DialerService service = launchProvisioned("bob", "127.0.0.1:" + standIn.startStream("tcp", null), "1");
        await(() -> SIPProvider.registered);
        // The current provider and REGISTER count are kept so the later await can tell a
        // replacement provider and a fresh REGISTER apart from the first registration.
        SIPProvider before = service.sipProvider;
        long registers = standIn.received.stream().filter(r -> r.startsWith("REGISTER ")).count();
        // Registered over loopback; the device's own address differs from it.
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // network_score appears in the service's preferences once the network check has run after
        // the broadcast.
        await(() -> service.preferences.contains("network_score"));
        await(() -> service.sipProvider != before && SIPProvider.registered
                && standIn.received.stream().filter(r -> r.startsWith("REGISTER ")).count() > registers);
    }

    /** A network change that restarts the provider while the switch is gone ends the shown registration: on the main screen, reopened, and the notification. */
    @Test
    public void registrationEndedByANetworkChangeIsShown() throws Exception {
        standin.SwitchStandIn standIn = new standin.SwitchStandIn(0, "stubs/standin/switch-data.txt");
        standIn.start();
        DialerService service = launchProvisioned("5551001", "127.0.0.1:" + standIn.socket.getLocalPort(), "0");
        await(() -> service.getString(R.string.registered).equals(service.statusText));
        // Closing the switch first means the provider started by the network change cannot
        // register, so the screens must show the registration as ended.
        standIn.close();
        SIPProvider before = service.sipProvider;
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> service.sipProvider != before);
        // The main screen is opened only after the change, so what it shows, including the
        // notification title, is read from the service's current state.
        ITelMobileDialerGUI gui = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        assertEquals(gui.getString(R.string.not_registered), gui.registrationView.getText().toString());
        assertEquals(gui.getString(R.string.registering), gui.statusView.getText().toString());
        assertEquals("", gui.balanceView.getText().toString());
        assertEquals(gui.getString(R.string.registering), Start.notificationTitle(gui));
    }

    @Test
    public void topUpScreenLogsInWithTheCredentialsTheServiceSet() throws Exception {
        TopUpServer server = new TopUpServer(0, "stubs/servers/topup.txt");
        server.start();
        try {
            SIPProvider.topUpServerAddress = new InetSocketAddress("127.0.0.1", server.port());
            // The singleton and both credentials are cleared so the await below can only pass once
            // the service has set them from the username and password stored in preferences.
            TopUpClient.instance = null;
            TopUpClient.userName = TopUpClient.secretKey = "";
            preferences.edit().putString("username", "8801700000001").putString("password", "4321").commit();
            DialerService service = launch();
            // Setting the package keeps the broadcast inside the app; the presence of the
            // SET_TOPUP_CREDENTIALS key is what asks the service to act.
            service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName())
                    .putExtra("SET_TOPUP_CREDENTIALS", ""));
            await(() -> "8801700000001".equals(TopUpClient.userName) && "4321".equals(TopUpClient.secretKey));
            MobileTopUpActivity topUp = Robolectric.setupActivity(MobileTopUpActivity.class);
            // The country list filled from the local top-up server shows the screen reached it
            // with the credentials the service set.
            await(() -> topUp.countrySpinner.getCount() == 2);
        } finally {
            server.close();
        }
    }
}
