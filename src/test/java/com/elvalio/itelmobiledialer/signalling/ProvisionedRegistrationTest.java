package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.receiver.RtpReceiverThread;
import app.receiver2.DnsOverHttpsThread;
import app.transport.SocketManager;
import app.transport.SshSocketManager;
import app.transport.TcpSocketManager;
import app.transport.TlsSocketManager;
import app.transport.UdpSocketManager;

import launch.ServiceWithSwitch;
import launch.Start;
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

    /** A call the switch pushes over a TCP poll connection rings, though the two bytes of the frame's length arrive apart. */
    @Test
    public void callPushedOverAPollRingsThoughItsLengthArrivesInParts() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            byte[] frame = pollFrame(PUSHED_RING);
            pushOverPolls(peer, (n, poll) -> {
                poll.getOutputStream().write(frame, 0, 1);
                Thread.sleep(300);
                poll.getOutputStream().write(frame, 1, frame.length - 1);
            });
            String address = "127.0.0.1:" + peer.getLocalPort();
            started = start(address, address, "1", "");
            Start.await(() -> SIPProvider.callState == CallState.RINGING);
        }
    }

    /** A poll connection that drops partway through a pushed call rings nothing: what came of the frame is not taken for a whole one. */
    @Test
    public void pollDroppedPartwayThroughAPushedCallRingsNothing() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            byte[] frame = pollFrame(PUSHED_RING);
            CountDownLatch bothPolling = new CountDownLatch(2), rejected = new CountDownLatch(1);
            AtomicInteger polls = pushOverPolls(peer, (n, poll) -> {
                if (n < 2) {
                    bothPolling.countDown();
                    bothPolling.await();
                    poll.getOutputStream().write(frame);
                } else if (n < 4) {
                    rejected.await();
                    poll.getOutputStream().write(frame, 0, frame.length - 8);
                    poll.close();
                }
            });
            String address = "127.0.0.1:" + peer.getLocalPort();
            started = start(address, address, "1", "");
            // Both poll threads have handled the whole call and polled again.
            Start.await(() -> SIPProvider.callState == CallState.RINGING && polls.get() == 4);
            ServiceWithSwitch.send(started.get(), "from_call", "reject");
            rejected.countDown();
            Start.await(() -> polls.get() == 6);
            assertEquals(CallState.READY, SIPProvider.callState);
        }
    }

    /** A call from 8801711 as the switch pushes it. */
    private static final String PUSHED_RING = "INVITE sip:bob@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:8801711@127.0.0.1>;tag=1\r\n"
            + "To: <sip:bob@127.0.0.1>\r\nCall-ID: 1\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n";

    /** A message framed as the switch writes it over the TCP kind without a header: [2-byte length][base64 of the message]. */
    private static byte[] pollFrame(String message) {
        byte[] body = Base64.getEncoder().encode(message.getBytes(StandardCharsets.US_ASCII));
        return ByteBuffer.allocate(2 + body.length).putShort((short) body.length).put(body).array();
    }

    /** What the switch writes to the n-th poll connection (from 0). */
    private interface Push {
        void to(int n, Socket poll) throws Exception;
    }

    /**
     * Serves peer as a switch that pushes over the TCP kind's poll connections: a connection whose first frame is a PING2U gets
     * push; the frames of the others go unanswered. Returns the count of poll connections so far.
     */
    private static AtomicInteger pushOverPolls(ServerSocket peer, Push push) {
        AtomicInteger polls = new AtomicInteger();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = peer.accept();
                    Thread reader = new Thread(() -> {
                        try {
                            DataInputStream in = new DataInputStream(connection.getInputStream());
                            byte[] first = new byte[in.readUnsignedShort()];
                            in.readFully(first);
                            if (new String(Base64.getDecoder().decode(first), StandardCharsets.US_ASCII).startsWith("PING2U=")) {
                                push.to(polls.getAndIncrement(), connection);
                            }
                            while (true) {
                                in.readFully(new byte[in.readUnsignedShort()]);
                            }
                        } catch (Exception e) {
                            // the dialer or the push closed the connection
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException e) {
                // the test closed the peer
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return polls;
    }

    /**
     * Each kind the provisioned extension names registers within seconds of the start, though its transport drops the first
     * REGISTER (no connection is open yet); destroying the service ends the provider's worker and every thread of its transport.
     */
    @Test
    public void eachProvisionedKindRegistersSoonAfterStartAndStopsWithTheService() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        Object[][] kinds = {
                {"0", standIn.startUdp(), UdpSocketManager.class},
                {"110", standIn.startUdp(true), UdpSocketManager.class},
                {"104", standIn.startStream("framed", RegistrationTest.tls()), TlsSocketManager.class},
                {"105", standIn.startStream("ssh", null), SshSocketManager.class},
                {"120", standIn.startStream("mqtt", null), SocketManager.class},
                {"121", standIn.startStream("ptls", null), SocketManager.class},
                {"122", standIn.startStream("rtmp", null), SocketManager.class},
                {"123", standIn.startStream("ssl", RegistrationTest.tls()), SocketManager.class},
                {"124", standIn.startStream("framed", null), SocketManager.class},
                {"112", standIn.startDnsOverHttps(RegistrationTest.tls()), DnsOverHttpsThread.class},
                {"113", standIn.startQuic(), RtpReceiverThread.class},
                {"", standIn.startStream("tcp", null), TcpSocketManager.class},
        };
        for (Object[] kind : kinds) {
            int port = (int) kind[1];
            ServiceController<DialerService> controller = start("127.0.0.1:" + switchPort((String) kind[0], port), "127.0.0.1:" + port, kind[0].equals("") ? "1" : "0", (String) kind[0]);
            SIPProvider provider = controller.get().sipProvider;
            assertTrue((String) kind[0], SIPProvider.registered && ((Class<?>) kind[2]).isInstance(provider.socket));
            List<Thread> threads = threadsOf(provider);
            controller.destroy();
            for (int i = 0; i < 30 && threads.stream().anyMatch(Thread::isAlive); i++) {
                Thread.sleep(100);
            }
            assertTrue((String) kind[0], threads.stream().noneMatch(Thread::isAlive));
        }
    }

    /** The switch port to provision for a stream kind listening at port: PTLS and HTTP-framed TCP (without 504) connect to the port after the switch's. */
    private static int switchPort(String extension, int port) {
        return extension.equals("121") || extension.equals("124") ? port - 1 : port;
    }

    /** The provider's registration worker and its transport's threads: the transport itself when it is one, and those it holds. */
    private static List<Thread> threadsOf(SIPProvider provider) throws IllegalAccessException {
        List<Thread> threads = new ArrayList<>(Collections.singletonList(provider.registrationWorker));
        if (provider.socket instanceof Thread) {
            threads.add((Thread) provider.socket);
        }
        for (Field field : provider.socket.getClass().getFields()) {
            Object value = field.get(provider.socket);
            if (value instanceof Thread) {
                threads.add((Thread) value);
            } else if (value instanceof Thread[]) {
                threads.addAll(Arrays.asList((Thread[]) value));
            }
        }
        threads.removeIf(Objects::isNull);
        return threads;
    }

    /** A registration over DNS-shaped UDP, whose receiver closes its socket after each answer, goes on being renewed. */
    @Test
    public void dnsShapedRegistrationIsRenewedEachPeriod() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        RegistrationWorker.period = 2;
        try {
            String address = "127.0.0.1:" + standIn.startUdp(true);
            ServiceController<DialerService> controller = start(address, address, "0", "110");
            assertTrue(SIPProvider.registered);
            long registers = standIn.received.stream().filter(r -> r.startsWith("REGISTER ")).count();
            for (int i = 0; i < 55 && standIn.received.stream().filter(r -> r.startsWith("REGISTER ")).count() < registers + 2; i++) {
                Thread.sleep(100);
            }
            assertTrue(standIn.received.stream().filter(r -> r.startsWith("REGISTER ")).count() >= registers + 2);
            assertTrue(SIPProvider.registered);
            controller.destroy();
        } finally {
            RegistrationWorker.period = 60;
        }
    }

    /**
     * Over DNS-shaped UDP (extension 110, as the shipped data has it, and 106), whose receiver closes its socket after each answer,
     * each request reaches the switch: two calls in a row play, two SMS in a row are delivered.
     */
    @Test
    public void dnsShapedSignallingCarriesEachRequest() throws Exception {
        for (String extension : new String[]{"110", "106"}) {
            switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
            String address = "127.0.0.1:" + standIn.startUdp(true);
            ServiceController<DialerService> controller = start(address, address, "0", extension);
            DialerService service = controller.get();
            for (int call = 1; call <= 2; call++) {
                ServiceWithSwitch.send(service, "startcall", "8801711");
                Start.await(() -> SIPProvider.callState == CallState.INCALL && service.sipProvider.packetOwner.played > 5);
                ServiceWithSwitch.send(service, "from_call", "reject");
                int byes = call;
                Start.await(() -> standIn.received.stream().filter(r -> r.startsWith("BYE ")).count() == byes);
                Thread.sleep(100);
            }
            List<Integer> delivered = new CopyOnWriteArrayList<>();
            service.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    delivered.add(intent.getIntExtra("status", 0));
                }
            }, new IntentFilter("com.elvalio.itelmobiledialer.message.delivery"), Context.RECEIVER_EXPORTED);
            for (int sms = 1; sms <= 2; sms++) {
                service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName())
                        .putExtra("sendsms", "").putExtra("to1", new String[]{"8801711"}).putExtra("compose", "hello"));
                List<Integer> expected = Collections.nCopies(sms, 200);
                Start.await(() -> delivered.equals(expected));
            }
            controller.destroy();
        }
    }

    /** Destroying the service leaves no connection to the switch open and no thread of its executor, over 20 starts of each SocketManager kind. */
    @Test
    public void destroyedServiceLeavesNoConnectionOrExecutorThread() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        for (String[] kind : new String[][]{{"121", "ptls"}, {"122", "rtmp"}, {"124", "framed"}, {"504", "http"}}) {
            int port = standIn.startStream(kind[1], null);
            ProvisioningServer server = new ProvisioningServer(0, provisioning("127.0.0.1:" + switchPort(kind[0], port), "127.0.0.1:" + port, "0", kind[0]));
            for (int i = 0; i < 20; i++) {
                int accepted = standIn.accepted.get();
                ServiceController<DialerService> controller = launch(server.getPort(), "5551001");
                Start.await(() -> standIn.accepted.get() > accepted);
                controller.destroy();
                Start.await(() -> standIn.open.get() == 0 && controller.get().executor.isTerminated());
            }
            server.close();
        }
    }

    /** start_registration, as the screens send it, registers again with one worker: the one before ends. */
    @Test
    public void startRegistrationAgainReplacesTheWorker() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        String address = "127.0.0.1:" + standIn.startUdp();
        ServiceController<DialerService> controller = start(address, address, "0", "0");
        DialerService service = controller.get();
        RegistrationWorker before = service.sipProvider.registrationWorker;
        service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName()).putExtra("start_registration", ""));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 30 && (before.isAlive() || !SIPProvider.registered); i++) {
            Thread.sleep(100);
        }
        assertTrue(!before.isAlive() && service.sipProvider.registrationWorker.isAlive() && SIPProvider.registered);
        controller.destroy();
    }

    /** A provisioning answer that comes after the service is destroyed starts no provider: nothing registers. */
    @Test
    public void provisioningAnswerAfterTheServiceIsDestroyedRegistersNothing() throws Exception {
        switchstub.SwitchStandIn standIn = new switchstub.SwitchStandIn("stubs/standin/switch-data.txt", "");
        String address = "127.0.0.1:" + standIn.startUdp();
        ProvisioningServer server = new ProvisioningServer(0, provisioning(address, address, "0", "0"));
        // Stands between the dialer and the provisioning stand-in, holding the request until the service is gone.
        try (DatagramSocket late = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            late.setSoTimeout(10000);
            ServiceController<DialerService> controller = launch(late.getLocalPort(), "5551001");
            DatagramPacket request = new DatagramPacket(new byte[2000], 2000);
            late.receive(request);
            controller.destroy();
            late.send(new DatagramPacket(request.getData(), request.getLength(), InetAddress.getLoopbackAddress(), server.getPort()));
            DatagramPacket answer = new DatagramPacket(new byte[2000], 2000);
            late.receive(answer);
            late.send(new DatagramPacket(answer.getData(), answer.getLength(), request.getSocketAddress()));
            Thread.sleep(3000);
            assertTrue(standIn.received.isEmpty());
        } finally {
            server.close();
        }
    }

    /** Starts the service with the provisioning stand-in handing out the switch at address (tcp "1": TCP signalling) for the kind extension. */
    private DialerService startService(String address, String tcp, String extension) throws Exception {
        started = start(address, address, tcp, extension);
        return started.get();
    }

    /** The service startService started: destroyed after the test, so its provider does not go on with a later test's switch and statics. */
    private ServiceController<DialerService> started;

    @After
    public void destroyStarted() {
        if (started != null) {
            started.destroy();
        }
    }

    /**
     * Starts the app with the provisioning stand-in handing out the switch at switchAddress and the signalling address for the kind
     * extension, and waits at most 5 s for the registration.
     */
    private ServiceController<DialerService> start(String switchAddress, String address, String tcp, String extension) throws Exception {
        ProvisioningServer server = new ProvisioningServer(0, provisioning(switchAddress, address, tcp, extension));
        try {
            ServiceController<DialerService> controller = launch(server.getPort(), tcp.equals("1") ? "bob" : "5551001");
            for (int i = 0; i < 50 && !SIPProvider.registered; i++) {
                Thread.sleep(100);
            }
            return controller;
        } finally {
            server.close();
        }
    }

    private static Properties provisioning(String switchAddress, String address, String tcp, String extension) throws Exception {
        Properties data = ProvisioningServer.load("stubs/standin/provisioning.properties");
        data.setProperty("users", "5551001,bob");
        data.setProperty("switch", switchAddress);
        data.setProperty("protocols", extension + ",0," + address);
        data.setProperty("tcp", tcp);
        return data;
    }

    /** Launches the app for a new user as a user does (RootActivity, then the service from the intent it asked for), provisioned from port. */
    private static ServiceController<DialerService> launch(int port, String user) {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        preferences.edit().putString("op_code", user).commit();
        String saved = "127.0.0.1:" + port + ";";
        DialerUtils.writeFile(RuntimeEnvironment.getApplication(), "SAVED_STUN_IP.txt", saved.getBytes(), 0, saved.length());
        // A new user: no provisioning answer saved by an earlier start.
        for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.startsWith("STUN_INFO_"))) {
            file.delete();
        }
        Start.newProcess();
        Intent intent = shadowOf(Robolectric.setupActivity(RootActivity.class)).getNextStartedService();
        return Robolectric.buildService(DialerService.class, intent).create().startCommand(0, 1);
    }
}
