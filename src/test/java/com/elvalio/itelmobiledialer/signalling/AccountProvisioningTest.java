/*
 * Robolectric tests of how an account gets provisioned and registered, starting from RootActivity
 * as the app does. Each test builds a provisioning server from provisioning.properties that hands
 * account bob the local switch, and stores the account and the provisioning address with
 * account(). start() then creates DialerService from the intent RootActivity asked for and keeps
 * its controller. Results are polled with await, which returns the condition's last value for the
 * test to assert. tearDown stops any provisioning still in flight, destroys the service and clears
 * the provider's static flags before the next test.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import app.transport.SocketManager;
import launch.Start;
import standin.ProvisioningServer;
import switchstub.SwitchStandIn;

/** The account, its saved answer and the provisioned servers, from RootActivity's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountProvisioningTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
    /**
     * Created per test, so its received list and the REGISTER count start from nothing in each
     * test.
     */
    private SwitchStandIn switchStandIn;
    private ServiceController<DialerService> controller;
    private DialerService service;

    @Before
    public void setUp() throws Exception {
        switchStandIn = new SwitchStandIn("stubs/standin/switch-data.txt", "");
        Start.newProcess();
    }

    @After
    public void tearDown() {
        // service is null when a test failed before start() ran.
        if (service != null) {
            // Provisioning that still asks a closed stand-in would go on to the built-in servers: end it.
            service.sipProvider.stunProvider.blocked = true;
        }
        stop();
        Start.newProcess();
        SIPProvider.isRunning = false;
        // Cleared so a sign-up address set during one test does not carry into the next.
        SIPProvider.signupServerAddress = null;
    }

    /** The provisioning stand-in for account bob, handing out the switch at address for the kind extension (tcp "1": TCP signalling). */
    private ProvisioningServer provisioning(String address, String extension, String tcp, String autoSignup) throws Exception {
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("users", "bob");
        data.setProperty("switch", address);
        data.setProperty("protocols", extension + ",0," + address);
        data.setProperty("tcp", tcp);
        data.setProperty("autosignup", autoSignup);
        // Port 0 makes the server take a free port, which account() and the settings test read
        // back with getPort().
        return new ProvisioningServer(0, data);
    }

    /** Account bob, provisioned from server. */
    private void account(ProvisioningServer server) {
        preferences.edit().putString("op_code", "bob").commit();
        String saved = "127.0.0.1:" + server.getPort() + ";";
        DialerUtils.writeFile(RuntimeEnvironment.getApplication(), "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
    }

    /** The program's start: RootActivity starts DialerService (created here from that intent) and opens the main screen. */
    private RootActivity start() {
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // getNextStartedService is the intent RootActivity passed to startService; the controller
        // is kept so stop() can destroy the service.
        controller = Robolectric.buildService(DialerService.class, shadowOf(root).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
        return root;
    }

    private void stop() {
        if (controller != null) {
            controller.destroy();
            // Nulled so the second stop() in tearDown, after a test that already stopped, does not
            // destroy the same service twice.
            controller = null;
        }
    }

    /**
     * Polls every 100 ms up to 200 times, about 20 s, then evaluates once more so a condition that
     * became true during the last sleep still counts; it returns instead of throwing so each test
     * asserts the result.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Counts REGISTER requests the switch has received so far; a later count above an earlier one
     * proves a new registration.
     */
    private long registers() {
        return switchStandIn.received.stream().filter(r -> r.startsWith("REGISTER sip:")).count();
    }

    @Test
    public void laterStartRegistersWithTheSavedAnswerWhileProvisioningIsUnreachable() throws Exception {
        String address = "127.0.0.1:" + switchStandIn.startStream("tcp", null);
        ProvisioningServer server = provisioning(address, "0", "1", "0.0.0.0:0");
        account(server);
        start();
        assertTrue(await(() -> SIPProvider.registered));
        // With the provisioning server closed and the service destroyed, the next start can only
        // reach the switch through the provisioning answer saved during the first start.
        server.close();
        stop();
        Start.newProcess();
        // Taken before the second start so only the REGISTERs it sends count toward the final
        // check.
        long before = registers();
        start();
        assertTrue(await(() -> SIPProvider.registered && registers() > before));
    }

    @Test
    public void accountAndServerEnteredInSettingsProvisionAndRegister() throws Exception {
        // No account() call here: the account and provisioning server come from the settings
        // screen.
        ProvisioningServer server = provisioning("127.0.0.1:" + switchStandIn.startStream("tcp", null), "0", "1", "0.0.0.0:0");
        try {
            RootActivity root = start();
            // The main screen is built from the intent RootActivity started it with.
            ITelMobileDialerGUI gui = Robolectric.buildActivity(ITelMobileDialerGUI.class, shadowOf(root).getNextStartedActivity()).setup().get();
            // Accepting the dialog the main screen shows leads it to open settings for a result;
            // idling the main looper runs that posted work first.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent settingsIntent = shadowOf(gui).getNextStartedActivityForResult().intent;
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
            settings.opCodeInput.setText("bob");
            settings.serverAddressInput.setText("127.0.0.1");
            // The settings point at the provisioning server, not the switch; registration then
            // follows from its answer.
            settings.serverPortInput.setText(String.valueOf(server.getPort()));
            settings.findViewById(R.id.save_button).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(await(() -> SIPProvider.registered));
            // The REGISTER must name bob, the op code typed into settings.
            assertTrue(switchStandIn.received.stream().anyMatch(r -> r.startsWith("REGISTER ") && r.contains("<sip:bob@")));
        } finally {
            server.close();
        }
    }

    @Test
    public void startOpensTheProvisionedAutoSignupConnection() throws Exception {
        try (ServerSocket signup = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Without the timeout accept() would block indefinitely if the service never
            // connected; with it accept throws after 10 s.
            signup.setSoTimeout(10000);
            ProvisioningServer server = provisioning("127.0.0.1:" + switchStandIn.startStream("tcp", null), "0", "1",
                    "127.0.0.1:" + signup.getLocalPort());
            account(server);
            start();
            try (Socket connection = signup.accept()) {
                assertTrue(connection.isConnected());
                // Destroyed while the sign-up connection is still open, before the provisioning
                // server closes.
                stop();
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void provisionedHttpExtensionSignalsInHttpFrames() throws Exception {
        // Extension 504 with tcp "0" is answered by the switch's http stream.
        ProvisioningServer server = provisioning("127.0.0.1:" + switchStandIn.startStream("http", null), "504", "0", "0.0.0.0:0");
        try {
            account(server);
            start();
            // The transport must be a SocketManager with something already queued before its mode
            // is checked.
            assertTrue(await(() -> service.sipProvider.socket instanceof SocketManager
                    && ((SocketManager) service.sipProvider.socket).queue.peek() != null));
            assertEquals(4, ((SocketManager) service.sipProvider.socket).mode);
            // The PIN check is sent as a package-bound GUI_ACTION broadcast; idling the main
            // looper delivers it before the test waits for pinChecked.
            service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName())
                    .putExtra("CHECK_PIN_VALIDITY", "").putExtra("PIN", "bob").putExtra("pass", "secret"));
            ShadowLooper.idleMainLooper();
            assertTrue(await(() -> service.sipProvider.pinChecked));
        } finally {
            server.close();
        }
    }
}
