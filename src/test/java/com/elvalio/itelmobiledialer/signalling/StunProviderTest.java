package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;

import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class StunProviderTest {
    private DialerService service;
    private ProvisioningServer server;
    /** The services the test started: destroyed after it, so no provider of theirs goes on registering with a later test's switch. */
    private final java.util.List<ServiceController<DialerService>> started = new java.util.ArrayList<>();

    private DialerService startService() {
        started.add(Robolectric.buildService(DialerService.class).create());
        // The last element is the controller just added.
        return started.get(started.size() - 1).get();
    }

    @Before
    public void setUp() throws Exception {
        // The static StunInfo is cleared so nothing from an earlier test is carried over.
        StunProvider.stunInfo = null;
        service = startService();
        server = new ProvisioningServer(0, ProvisioningServer.load("stubs/standin/provisioning.properties"));
        writeFile("SAVED_STUN_IP.txt", "127.0.0.1:" + server.getPort() + ";");
    }

    @After
    public void tearDown() {
        started.forEach(ServiceController::destroy);
        server.close();
    }

    private void writeFile(String name, String text) {
        // text.length() is passed as the byte count; it matches getBytes() for the ASCII text
        // these tests write.
        DialerUtils.writeFile(service, name, text.getBytes(), 0, text.length());
    }

    private SIPProvider provider(String user) {
        // commit writes synchronously, so the account is in place before the SIPProvider is
        // constructed.
        service.preferences.edit().putString("op_code", user).commit();
        return new SIPProvider(service);
    }

    @Test
    public void serviceStartFillsStunInfoFromTheAnswerAndSavesIt() throws Exception {
        // The account is set through the first service, then a second service is started with
        // stunLoaded cleared; the loop waits up to 10 s (100 × 100 ms) for that service's fetch to
        // finish.
        service.preferences.edit().putString("op_code", "1001").commit();
        ByteUtils.stunLoaded = false;
        service = startService();
        for (int i = 0; i < 100 && !ByteUtils.stunLoaded; i++) {
            Thread.sleep(100);
        }
        StunInfo info = StunProvider.getStunInfo2();
        // The expected addresses, ports and operator name are those in
        // stubs/standin/provisioning.properties.
        assertEquals("127.0.0.1", info.SWITCH_IP.toString());
        assertEquals(new InetSocketAddress("127.0.0.1", 5060), SIPProvider.switchAddress);
        assertEquals(new InetSocketAddress("127.0.0.1", 5070), SIPProvider.smsServerAddress);
        assertEquals(new InetSocketAddress("127.0.0.1", 5090), SIPProvider.topUpServerAddress);
        assertEquals("127.0.0.1", info.moneyTransferIP.toString());
        assertEquals(5080, info.rateServerPort);
        assertEquals("Loopback Telecom", service.operatorName);
        // The answer is saved under STUN_INFO_ followed by the account, here STUN_INFO_1001.
        assertTrue(new File(service.getFilesDir(), "STUN_INFO_1001").exists());
    }

    @Test
    public void unknownUserIsBlocked() throws Exception {
        SIPProvider sip = provider("9999");
        assertFalse(sip.requestStunInfo());
        assertTrue(sip.stunProvider.blocked);
        assertEquals(service.getString(R.string.status_blocked), service.statusText);
    }

    @Test
    public void savedAnswerLoadsBackPerNetworkType() {
        StunProvider sp = provider("1001").stunProvider;
        StunInfo saved = new StunInfo();
        saved.switchIPInt = 0x7F000001;
        saved.SWITCH_PORT = 5999;
        // Saved under network type 4 and loaded for the same type; the load sets both the shared
        // StunInfo and SIPProvider.switchAddress.
        sp.saveStunInfoToFile(4, saved);
        sp.loadStunInfoForNetwork(4);
        assertEquals(5999, StunProvider.getStunInfo2().SWITCH_PORT);
        assertEquals(new InetSocketAddress("127.0.0.1", 5999), SIPProvider.switchAddress);
    }

    @Test
    public void serverFilesAreReadToTheirLength() {
        writeFile("SAVED_STUN_IP.txt", "127.0.0.1:4000;127.0.0.1:4001;127.0.0.1:4002;");
        writeFile("FB_PROV_IP.txt", "127.0.0.2:5000");
        StunProvider sp = provider("1001").stunProvider;
        // The three saved entries are read in order, and the entry from FB_PROV_IP.txt, which has
        // no trailing ';', comes after them.
        sp.loadStunServers();
        // Only the last four entries are compared, since the list can hold other entries before
        // the ones read from these files.
        int n = sp.stunServerList.size();
        assertEquals("[/127.0.0.1:4000, /127.0.0.1:4001, /127.0.0.1:4002, /127.0.0.2:5000]",
                sp.stunServerList.subList(n - 4, n).toString());
    }

    @Test
    public void twoByteFlagsReadTheHighByte() {
        byte[] reply = {0, 0, 0, 0, (byte) 0x80, 0x01, 0, 8, 0, 1, 0x13, (byte) 0xC4, 127, 0, 0, 1,
                (byte) 0x90, (byte) 0x88, 0, 2, 1, 0};
        // The reply is passed with its full length and type 2; the expected port and SIM
        // restriction flag come from its bytes.
        provider("1001").stunProvider.processStunResponse(reply, reply.length, 2, null);
        assertEquals(5060, StunProvider.getStunInfo2().SWITCH_PORT);
        assertFalse(StunProvider.getStunInfo2().imposeSimCardRestriction);
    }
}
