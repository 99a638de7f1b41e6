package launch;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import standin.SwitchStandIn;

/** A DialerService for account 5551001 provisioned for the switch stand-in on a free port, driven by the screens' broadcasts. */
public abstract class ServiceWithSwitch {
    protected SwitchStandIn standIn;
    protected ServiceController<DialerService> controller;
    protected DialerService service;

    /** Starts the stand-in and the service, with what provision adds to the provisioned switch, and restarts its provider. */
    protected void startService(Runnable provision) throws Exception {
        Start.newProcess();
        standIn = new SwitchStandIn(0, "stubs/standin/switch-data.txt");
        standIn.start();
        StunInfo info = StunProvider.getStunInfo2();
        info.reset();
        info.SWITCH_IP.copy(new ByteArray("127.0.0.1"));
        info.protocolAddresses = new ArrayList<>();
        info.protocolAddresses.add(new ProtocolInfo("0,0,127.0.0.1:" + standIn.socket.getLocalPort()));
        // Runs after the defaults are set and before the service is created, so what it changes is
        // in place when the service starts.
        provision.run();
        ByteUtils.stunLoaded = true;
        controller = Robolectric.buildService(DialerService.class);
        service = controller.create().get();
        service.preferences.edit().putString("op_code", "5551001").commit();
        // The account is written after create, so the provider is restarted to run with it.
        send("restart_sip_provider", "");
    }

    /** The switch stand-in's address. */
    protected InetSocketAddress switchAddress() {
        return new InetSocketAddress("127.0.0.1", standIn.socket.getLocalPort());
    }

    @After
    public void tearDown() {
        controller.destroy();
        standIn.close();
    }

    /** Sends the screens' broadcast to the service and delivers it. */
    protected void send(String key, Object value) {
        send(service, key, value);
    }

    public static void send(DialerService service, String key, Object value) {
        Intent intent = new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName());
        // Any value that is not a String[] is cast to String; another type throws
        // ClassCastException.
        if (value instanceof String[]) {
            intent.putExtra(key, (String[]) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        service.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the call returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
