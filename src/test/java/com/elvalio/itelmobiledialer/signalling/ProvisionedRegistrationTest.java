package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;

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
        String address = "127.0.0.1:" + standIn.socket.getLocalPort();
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("users", "5551001");
        data.setProperty("switch", address);
        data.setProperty("protocols", "0,0," + address);
        ProvisioningServer server = new ProvisioningServer(0, data);
        try {
            SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
            preferences.edit().putString("op_code", "5551001").commit();
            String saved = "127.0.0.1:" + server.getPort() + ";";
            DialerUtils.writeFile(RuntimeEnvironment.getApplication(), "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
            StunProvider.stunInfo = null;
            ByteUtils.stunLoaded = false;
            SIPProvider.registered = false;
            SIPProvider.switchAddress = null;
            DialerService.signalingProtocol = 0;
            DialerService.protocolType = 0;
            DialerService service = Robolectric.setupService(DialerService.class);
            // The UDP manager drops a send made before its writer thread has queued a socket; the registration alarm sends again.
            for (int i = 0; i < 100 && !SIPProvider.registered; i++) {
                Thread.sleep(100);
                if (i % 10 == 9 && ByteUtils.stunLoaded && service.sipProvider.socket != null) {
                    service.sipProvider.sendRegister(60);
                }
            }
            assertTrue(SIPProvider.registered);
            assertTrue(standIn.received.stream().anyMatch(r -> r.startsWith("REGISTER ")));
            DialerService.startCall(service, "8801711", 0);
            for (int i = 0; i < 100 && service.sipProvider.packetOwner.played <= 5; i++) {
                Thread.sleep(50);
            }
            assertTrue(service.sipProvider.mediaThread instanceof RtpReceiverThread && service.sipProvider.packetOwner.played > 5);
            service.sipProvider.rejectCall();
        } finally {
            server.close();
            standIn.close();
        }
    }
}
