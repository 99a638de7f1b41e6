package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.sndana.k23432.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import android.util.Base64;

import app.connection.PtlsConnection;
import app.connection.TlsConnection;
import app.receiver2.DnsOverHttpsThread;
import app.receiver2.UdpReceiveThread2;
import app.transport.SocketManager;
import app.transport.SshSocketManager;
import app.transport.TcpSocketManager;
import app.transport.TlsSocketManager;
import app.transport.UdpSocketManager;
import logging.AppLog;

/** Registers with the switch over the transport that provisioning chose and takes back what the receive threads read. */
public class SIPProvider {
    public static boolean debug;
    public static boolean debugEnabled;
    public static boolean traceEnabled;
    public static boolean debugMode;
    public static boolean debugLog;

    public static volatile boolean isRunning;
    public static volatile boolean isActive;
    public static volatile boolean listening;
    public static volatile boolean started;
    public static volatile boolean registered;

    public static boolean useCompression;
    public static boolean useAlternateDnsCodec;
    public static boolean rateEnabled;
    public static boolean portShiftEnabled;

    public static InetSocketAddress switchAddress;
    public static InetSocketAddress serverAddress;
    public static InetSocketAddress signalingAddress;
    public static InetSocketAddress remoteAddress;
    public static InetSocketAddress rateServerAddress;
    public static InetSocketAddress smsServerAddress;
    public static InetSocketAddress topUpServerAddress;
    public static InetSocketAddress signupServerAddress;
    public static InetSocketAddress balanceServerAddress;
    public static InetSocketAddress tlsServer;

    public static String balance = "";
    public static String currency = "";

    public static final Random random = new Random();
    /** This device's address as the switch sees it; Via, Contact and Call-ID carry it. */
    public static ByteArray localIp = new ByteArray(50);

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }

    /** Prefix written before each signalling frame (SocketManager, ConnectionThread). */
    public static byte[] getHeaderBytes() {
        return "SIP".getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getHeaderPrefix() {
        return getHeaderBytes();
    }

    public static byte[] getSipPrefix() {
        return getHeaderBytes();
    }

    public static byte[] getSipPrefix2() {
        return getHeaderBytes();
    }

    public static byte[] getPingPrefix() {
        return "PING".getBytes(StandardCharsets.US_ASCII);
    }

    public final DialerService dialerService;
    public final Context context;
    public final StunProvider stunProvider;
    public final ByteArray clientInfo = new ByteArray(100);
    public Object connectionState = "";
    public volatile boolean connected;

    public SIPProvider(DialerService dialerService) {
        this.dialerService = dialerService;
        this.context = dialerService;
        this.stunProvider = new StunProvider(this);
    }

    public DialerService getDialerService() {
        return dialerService;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void stopRegistration() {
        registered = false;
    }

    /** 1 when this is the app as built (its package is the one its resources belong to), else 0. */
    public int isValidSigning(Context context) {
        return context.getPackageName().equals(R.class.getPackage().getName()) ? 1 : 0;
    }

    /**
     * Provisioning: asks the servers in turn until one gives a valid switch, the answer blocks the
     * account, or maxRetries rounds of maxWaitSeconds/maxRetries pass. Replies reach processStunResponse2
     * through UdpReceiveThread2. Returns whether the switch is known.
     */
    public boolean requestStunInfo() throws IOException {
        StunProvider sp = stunProvider;
        isRunning = true;
        sp.loadStunServers();
        DatagramSocket socket = new DatagramSocket();
        sp.receiverThreads = new UdpReceiveThread2[]{new UdpReceiveThread2(this, "StunReceiver", socket)};
        sp.receiverThreads[0].start();
        ByteArray request = new ByteArray(2000);
        try {
            for (int retry = 0; retry < sp.maxRetries && !sp.switchValid && !sp.blocked; retry++) {
                for (StunServer server : new ArrayList<>(sp.stunServerList)) {
                    StunProvider.buildRequestV2(sp, request, 0);
                    request.length = ByteUtils.encode(request.arr, request.offset, request.length);
                    socket.send(new DatagramPacket(request.arr, request.offset, request.length, server.address));
                }
                synchronized (sp.waitLock) {
                    if (!sp.switchValid) {
                        sp.waitLock.wait(StunProvider.maxWaitSeconds * 1000L / sp.maxRetries);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sp.stopThreads();
        }
        return sp.switchValid;
    }

    public String userName = "";
    public String userId = "";
    public String productId = "";
    public String operatorId = "";
    public String imei = "";
    public final String callId = Long.toHexString(random.nextLong());
    private final String uniqueId = Integer.toHexString(random.nextInt());
    public int localPort;
    public int cseq = 1;
    private int registerExpires;
    /** The signalling transport provisioning chose: one of the socket managers. */
    public Object socket;
    public PtlsConnection autoSignupConnection;

    public static void appendUniqueId(ByteArray b) {
        b.append(Integer.toHexString(random.nextInt()));
    }

    public static void appendDomain(ByteArray b) {
        b.append(StunProvider.getStunInfo2().SWITCH_IP);
    }

    /** XORs the content with the provisioned header; applied twice it gives the content back. */
    public static void scramble(ByteArray b) {
        ByteArray key = StunProvider.getStunInfo2().HEADER;
        if (key == null || key.length == 0) {
            return;
        }
        for (int i = 0; i < b.length; i++) {
            b.arr[b.offset + i] ^= key.arr[key.offset + i % key.length];
        }
    }

    /** Opens the transport that provisioning chose (TCP when the switch asked for TCP signalling) and registers. */
    public void startRegistration() {
        isRunning = true;
        isActive = true;
        started = true;
        if (socket == null) {
            socket = createTransport();
        }
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(switchAddress);
            localIp.copy(new ByteArray(probe.getLocalAddress().getHostAddress()));
            localPort = probe.getLocalPort();
        } catch (IOException e) {
            AppLog.logger.error("local address:  %s", e);
        }
        if (socket instanceof TcpSocketManager) {
            ((TcpSocketManager) socket).resume();
        } else if (socket instanceof TlsSocketManager) {
            ((TlsSocketManager) socket).resume();
        } else if (socket instanceof SshSocketManager) {
            ((SshSocketManager) socket).resume();
        } else if (socket instanceof SocketManager) {
            ((SocketManager) socket).resume();
        } else if (socket instanceof UdpSocketManager) {
            ((UdpSocketManager) socket).resume();
        }
        sendRegister(60);
    }

    /** Signalling kinds beyond plain UDP and TCP, as DialerService.signalingProtocol names them; 107..111 are SocketManager modes 0..4. */
    public static final int SIGNALLING_TLS = 104, SIGNALLING_SSH = 105, SIGNALLING_MQTT = 107, SIGNALLING_PTLS = 108,
            SIGNALLING_RTMP = 109, SIGNALLING_SSL = 110, SIGNALLING_HTTP = 111, SIGNALLING_DOH = 112;

    /** The socket manager for the signalling kind provisioning set; UDP unless the switch asked for TCP. */
    private Object createTransport() {
        switch (DialerService.signalingProtocol) {
            case SIGNALLING_TLS:
                return new TlsSocketManager(this);
            case SIGNALLING_SSH:
                return new SshSocketManager(this);
            case SIGNALLING_DOH:
                DnsOverHttpsThread receiver = new DnsOverHttpsThread(this, "SIPRecvThreadDoH", null);
                receiver.start();
                return receiver;
            case SIGNALLING_MQTT:
            case SIGNALLING_PTLS:
            case SIGNALLING_RTMP:
            case SIGNALLING_SSL:
            case SIGNALLING_HTTP:
                return new SocketManager(this, DialerService.signalingProtocol - SIGNALLING_MQTT);
            default:
                return StunProvider.getStunInfo2().useTCPforSignaling ? new TcpSocketManager(this) : new UdpSocketManager(this);
        }
    }

    /** Sends a REGISTER for userName; expires 0 ends the registration. */
    public void sendRegister(int expires) {
        registerExpires = expires;
        StunInfo info = StunProvider.getStunInfo2();
        ByteArray r = new ByteArray(1400);
        r.append("REGISTER sip:").append(info.SWITCH_IP).append(":").append(info.SWITCH_PORT).append(" SIP/2.0\r\n");
        r.append("Via: SIP/2.0/UDP ").append(localIp).append(":").append(localPort).append(";rport;branch=z9hG4bKPj");
        appendUniqueId(r);
        r.append("\r\nMax-Forwards: 70\r\nFrom: <sip:").append(userName).append("@");
        appendDomain(r);
        r.append(">;tag=").append(uniqueId).append("\r\nTo: <sip:").append(userName).append("@");
        appendDomain(r);
        r.append(">\r\nCall-ID: ").append(callId).append("@").append(localIp);
        r.append("\r\nCSeq: ").append(cseq++).append(" REGISTER\r\n");
        r.append("Contact: <sip:").append(userName).append("@").append(localIp).append(":").append(localPort).append(">\r\n");
        r.append("Expires: ").append(expires).append("\r\nContent-Length: 0\r\n\r\n");
        try {
            sendPacket(socket, r, switchAddress);
        } catch (IOException e) {
            AppLog.logger.error("sendRegister:  %s", e);
        }
    }

    /** Puts the provisioned header in front of the scrambled message and hands it to the transport. */
    public void sendPacket(Object transport, ByteArray message, InetSocketAddress address) throws IOException {
        ByteArray b = new ByteArray(message.length + 300);
        b.append(message);
        if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
            scramble(b);
            b.prepend(StunProvider.getStunInfo2().HEADER);
        }
        if (transport instanceof TcpSocketManager) {
            ((TcpSocketManager) transport).send(b);
        } else if (transport instanceof TlsSocketManager) {
            ((TlsSocketManager) transport).send(b);
        } else if (transport instanceof SshSocketManager) {
            ((SshSocketManager) transport).send(b);
        } else if (transport instanceof SocketManager) {
            ((SocketManager) transport).send(b);
        } else if (transport instanceof UdpSocketManager) {
            ((UdpSocketManager) transport).send(b, address);
        } else if (transport instanceof DnsOverHttpsThread) {
            sendOverHttps((DnsOverHttpsThread) transport, b);
        }
    }

    /** DNS over HTTPS: the message goes out as the name of a TXT query; the receiver reads the JSON answer. */
    private void sendOverHttps(DnsOverHttpsThread receiver, ByteArray b) throws IOException {
        String name = Base64.encodeToString(b.arr, b.offset, b.length, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        URL url = new URL("https://" + StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0) + "/resolve?type=TXT&name=" + name);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setSSLSocketFactory(TlsConnection.switchContext().getSocketFactory());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        connection.setRequestProperty("Accept", "application/dns-json");
        synchronized (receiver) {
            receiver.connection = connection;
            receiver.paused = false;
            receiver.notify();
        }
    }

    /** A datagram from the switch. */
    public void processDatagram(ByteArray b, InetSocketAddress from) {
        if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
            processHeader(b);
        }
        handleIncomingPacket(b);
    }

    /** Drops the provisioned header in front of a message and unscrambles the rest. */
    public void processHeader(ByteArray b) {
        int h = Math.min(StunProvider.getStunInfo2().getHeaderLength(), b.length);
        b.offset += h;
        b.length -= h;
        scramble(b);
    }

    /** Every message the receive threads read ends here; the answer to a REGISTER sets the registration state. */
    public void handleIncomingPacket(ByteArray b) {
        String message = b.toString();
        if (!message.startsWith("SIP/2.0 ") || message.length() < 11) {
            return;
        }
        int cseqAt = message.indexOf("\nCSeq:");
        if (cseqAt < 0 || !message.substring(cseqAt, message.indexOf('\n', cseqAt + 1) < 0 ? message.length() : message.indexOf('\n', cseqAt + 1)).contains("REGISTER")) {
            return;
        }
        int code;
        try {
            code = Integer.parseInt(message.substring(8, 11));
        } catch (NumberFormatException e) {
            return;
        }
        if (code >= 200) {
            registered = code < 300 && registerExpires > 0;
            AppLog.logger.info("REGISTER answered:  %s", code);
        }
    }
}
