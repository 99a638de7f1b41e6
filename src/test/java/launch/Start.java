package launch;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteUtils;

import java.io.OutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import standin.ProvisioningServer;

/**
 * Starts the app in Robolectric, doing only the host's part: the provisioning and switch stand-ins from stubs/ on loopback (any free
 * port; the switch signals over TCP), the saved-server file and the account setting pointing at them; then RootActivity, the service and
 * the main screen it asked for. Prints what the main screen shows once registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The service the last launch started. */
    public static ServiceController<DialerService> service;

    @Test
    public void start() throws Exception {
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("users", "bob");
        ITelMobileDialerGUI gui = launch("bob", data);
        awaitRegistration();
        System.out.println("registration: " + gui.registrationView.getText());
        System.out.println("status: " + gui.statusView.getText());
        System.out.println("balance: " + gui.balanceView.getText());
    }

    /** Provisions from data (its switch set to the switch stand-in) for the account, launches RootActivity and opens what it asked for. */
    public static ITelMobileDialerGUI launch(String account, Properties data) throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        String address = "127.0.0.1:" + standIn.startStream("tcp", null);
        data.setProperty("switch", address);
        data.setProperty("protocols", "0,0," + address);
        data.setProperty("tcp", "1");
        ProvisioningServer provisioning = new ProvisioningServer(0, data);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", account).commit();
        try (OutputStream out = app.openFileOutput("SAVED_STUN_IP.txt", 0)) {
            out.write(("127.0.0.1:" + provisioning.getPort() + ";").getBytes());
        }
        ShadowActivity root = Shadows.shadowOf(Robolectric.buildActivity(RootActivity.class).setup().get());
        Intent service = root.getNextStartedService();
        Intent screen = root.getNextStartedActivity();
        Start.service = Robolectric.buildService(DialerService.class, service).create().startCommand(0, 1);
        return Robolectric.buildActivity(ITelMobileDialerGUI.class, screen).setup().get();
    }

    /** Statics as a new process has them: nothing provisioned, no transport chosen, not registered. */
    public static void newProcess() {
        StunProvider.stunInfo = null;
        ByteUtils.stunLoaded = false;
        SIPProvider.registered = false;
        SIPProvider.switchAddress = null;
        DialerService.signalingProtocol = 0;
        DialerService.protocolType = 0;
    }

    /** Runs the main thread until condition holds, for at most 5 s, and asserts it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The title of the service's status notification. */
    public static String notificationTitle(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Runs the main thread until the dialer is registered (at most 15 s), then delivers what the REGISTER answer sent. */
    public static void awaitRegistration() throws InterruptedException {
        for (int i = 0; i < 150 && !SIPProvider.registered; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Thread.sleep(200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
