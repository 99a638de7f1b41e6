package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;

import app.connection.PtlsConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import switchstub.SwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    SwitchStandIn switchStandIn;
    SIPProvider provider;
    /** The service the provider belongs to: destroyed after the test, so no provider of its own goes on with a later test's switch. */
    ServiceController<DialerService> controller;

    @Before
    public void setUp() throws Exception {
        switchStandIn = new SwitchStandIn("stubs/standin/switch-data.txt", "HDR1");
        StunInfo info = StunProvider.getStunInfo2();
        // getStunInfo2 hands back shared state, so it is reset before the fields set here, or
        // values from an earlier test would remain.
        info.reset();
        info.HEADER = new ByteArray("HDR1");
        info.SWITCH_IP.copy(new ByteArray("127.0.0.1"));
        // Set by hand because no provisioning runs in these tests; the fields set above stand in
        // for a provisioning answer.
        ByteUtils.stunLoaded = true;
        // Cleared so no earlier test's address is used before register sets this test's one.
        SIPProvider.switchAddress = null;
        controller = Robolectric.buildService(DialerService.class).create();
        provider = new SIPProvider(controller.get());
        // Cleared after the provider is built, so register's result can only come from this test's
        // answer.
        SIPProvider.registered = false;
    }

    @After
    public void tearDown() {
        provider.stop();
        controller.destroy();
        SIPProvider.isRunning = false;
        SIPProvider.isActive = false;
        SIPProvider.listening = false;
        SIPProvider.signupServerAddress = null;
        DialerService.signalingProtocol = 0;
        DialerService.protocolType = 0;
    }

    /** Registers as user over the chosen transport; true when the switch's answer registered it. */
    boolean register(String user, int port) throws Exception {
        SIPProvider.switchAddress = new InetSocketAddress("127.0.0.1", port);
        StunProvider.getStunInfo2().SWITCH_PORT = port;
        StunProvider.getStunInfo2().protocolAddresses = new ArrayList<>();
        StunProvider.getStunInfo2().protocolAddresses.add(new ProtocolInfo("0,0,127.0.0.1:" + port));
        provider.userName = user;
        provider.startRegistration();
        // Polls every 100 ms, at most 100 times (10 s), until an answer clears registerUnanswered;
        // a timeout leaves registered as it was.
        for (int i = 0; i < 100 && provider.registerUnanswered; i++) {
            Thread.sleep(100);
        }
        return SIPProvider.registered;
    }

    /** The renewals (each second here) reach the switch after the first frame was answered: the one as mallory ends the registration. */
    @Test
    public void tcpReopensAfterEachAnsweredFrame() throws Exception {
        // TCP signalling with protocolType 103 and a 1 s renewal period, so renewals follow within
        // seconds of the first answer.
        StunProvider.getStunInfo2().useTCPforSignaling = true;
        DialerService.protocolType = 103;
        RegistrationWorker.period = 1;
        try {
            assertTrue(register("bob", switchStandIn.startStream("tcp", null)));
            // Changing the user after the first answer makes the next renewal go out as mallory,
            // which the switch refuses.
            provider.userName = "mallory";
            // Waits up to 4 s (40 × 100 ms), about four renewal periods, for registered to drop.
            for (int i = 0; i < 40 && SIPProvider.registered; i++) {
                Thread.sleep(100);
            }
            assertFalse(SIPProvider.registered);
        } finally {
            // period is static, so it is put back to 60 even when an assertion fails.
            RegistrationWorker.period = 60;
        }
    }

    @Test
    public void autoSignupConnectionIsReopenedWhenTheServerDropsIt() throws Exception {
        // Port 0 takes a free loopback port; the 5 s timeout makes accept throw instead of
        // blocking if the provider never connects.
        try (ServerSocket signupServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            signupServer.setSoTimeout(5000);
            SIPProvider.signupServerAddress = new InetSocketAddress("127.0.0.1", signupServer.getLocalPort());
            assertTrue(register("alice", switchStandIn.startUdp()));
            // Kept to compare by identity: a reconnect must put a new object into
            // autoSignupConnection.
            PtlsConnection first = provider.autoSignupConnection;
            // Each pass accepts the provider's connection and closes it at once, then gives the
            // provider 200 ms to notice and reconnect; at most 5 drops.
            for (int i = 0; i < 5 && provider.autoSignupConnection == first; i++) {
                signupServer.accept().close();
                Thread.sleep(200);
            }
            assertNotSame(first, provider.autoSignupConnection);
            // Both providers are stopped before the try block closes the signup server.
            provider.stop();
            provider.dialerService.sipProvider.stop();
        }
    }

    static javax.net.ssl.SSLContext tls() throws Exception {
        return SwitchStandIn.tlsContext("stubs/switchstub/switch.p12", "changeit");
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        assertFalse(register("mallory", switchStandIn.startUdp()));
        // False here shows the switch answered with a refusal rather than the wait running out.
        assertFalse(provider.registerUnanswered);
    }
}
