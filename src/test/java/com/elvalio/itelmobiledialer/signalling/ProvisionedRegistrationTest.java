package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

import app.receiver.RtpReceiverThread;

import standin.ProvisioningServer;
import standin.SwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProvisionedRegistrationTest {
    @Test
    public void startProvisionsThenRegistersWithTheProvisionedSwitchAndCallsGetMediaOverTheProvisionedTransport() throws Exception {
        SwitchStandIn standIn = new SwitchStandIn(0, "stubs/standin/switch-data.txt");
        standIn.start();
        try {
            DialerService service = startService("127.0.0.1:" + standIn.socket.getLocalPort(), "0", "0");
            assertTrue(SIPProvider.registered);
            assertTrue(standIn.received.stream().anyMatch(r -> r.startsWith("REGISTER ")));
            DialerService.startCall(service, "8801711", 0);
            for (int i = 0; i < 100 && service.sipProvider.packetOwner.played <= 5; i++) {
                Thread.sleep(50);
            }
            assertTrue(service.sipProvider.mediaThread instanceof RtpReceiverThread && service.sipProvider.packetOwner.played > 5);
            service.sipProvider.rejectCall();
        } finally {
            standIn.close();
        }
    }

    @Test
    public void provisionedTcpSignallingRegistersAndPolls() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        DialerService service = startService("127.0.0.1:" + standIn.startStream("tcp", null), "1", "0");
        assertTrue(service.sipProvider.socket instanceof app.transport.TcpSocketManager);
        assertTrue(SIPProvider.registered);
        service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName()).putExtra("GET_REGISTRATION_STATUS", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getString(R.string.registered), service.statusText);
        for (int i = 0; i < 50 && standIn.received.stream().noneMatch(r -> r.startsWith("PING2U=")); i++) {
            Thread.sleep(100);
        }
        assertTrue(standIn.received.stream().anyMatch(r -> r.startsWith("PING2U=bob")));
        SIPProvider.isRunning = false;
    }

    @Test
    public void provisionedExtensionPicksTheSignallingKind() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        DialerService service = startService("127.0.0.1:" + standIn.startStream("ssh", null), "1", "" + SIPProvider.SIGNALLING_SSH);
        assertTrue(service.sipProvider.socket instanceof app.transport.SshSocketManager);
        assertTrue(SIPProvider.registered);
        SIPProvider.isRunning = false;
    }

    /** Starts the service with the provisioning stand-in handing out the switch at address (tcp "1": TCP signalling) for the kind extension. */
    private DialerService startService(String address, String tcp, String extension) throws Exception {
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("users", "5551001,bob");
        data.setProperty("switch", address);
        data.setProperty("protocols", extension + ",0," + address);
        data.setProperty("tcp", tcp);
        ProvisioningServer server = new ProvisioningServer(0, data);
        try {
            SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
            preferences.edit().putString("op_code", tcp.equals("1") ? "bob" : "5551001").commit();
            String saved = "127.0.0.1:" + server.getPort() + ";";
            DialerUtils.writeFile(RuntimeEnvironment.getApplication(), "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
            StunProvider.stunInfo = null;
            ByteUtils.stunLoaded = false;
            SIPProvider.registered = false;
            SIPProvider.switchAddress = null;
            DialerService.signalingProtocol = 0;
            DialerService.protocolType = 0;
            DialerService service = Robolectric.setupService(DialerService.class);
            // The managers drop a send made before their writer thread has queued a socket; the registration alarm sends again.
            for (int i = 0; i < 100 && !SIPProvider.registered; i++) {
                Thread.sleep(100);
                if (i % 10 == 9 && ByteUtils.stunLoaded && service.sipProvider.socket != null) {
                    service.sipProvider.sendRegister(60);
                }
            }
            return service;
        } finally {
            server.close();
        }
    }
}
