package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.protocol.builder.QuicCodec;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.CallState;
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
import app.receiver.RtpReceiverThread;
import app.receiver.MediaReceiverThread;
import app.connection.TlsConnection;
import app.receiver2.DnsOverHttpsThread;
import app.receiver2.TlsAutoSignupReceiveThread;
import app.receiver2.UdpReceiveThread2;
import app.transport.SocketManager;
import app.transport.SshSocketManager;
import app.transport.TcpSocketManager;
import app.transport.TlsSocketManager;
import app.transport.UdpSocketManager;
import app.sync.PinChangeTask;
import app.sync.RateInfoTask;
import app.connection.PlainTcpConnection;
import app.connection.SslConnection;
import app.receiver.SdnsReceiverThread;
import logging.AppLog;
import media.PacketOwner;
import voice.AudioController;
import voice.DtmfSender;

/** Registers with the switch over the transport that provisioning chose and takes back what the receive threads read. */
public class SIPProvider implements Runnable {
    public static boolean debug;
    public static boolean debugEnabled;
    public static boolean traceEnabled;
    public static boolean debugLog;

    public static volatile boolean isRunning;
    public static volatile boolean isActive;
    public static volatile boolean listening;
    public static volatile boolean started;
    public static volatile boolean registered;

    public static boolean useCompression;
    public static boolean useAlternateDnsCodec;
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

    public static String balance = "";
    public static String currency = "";

    public static final Random random = new Random();
    /** This device's address as the switch sees it; Via, Contact and Call-ID carry it. */
    public static ByteArray localIp = new ByteArray(50);
    public static volatile CallState callState = CallState.READY;
    public static final String CALL_ACTION = "com.elvalio.itelmobiledialer.message.call_state";

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }

    /** Prefix written before each signalling frame (SocketManager, TcpSocketManager, TlsSocketManager, ConnectionThread). */
    public static byte[] getHeaderBytes() {
        return "SIP".getBytes(StandardCharsets.US_ASCII);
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
        this.userName = dialerService.getUserName();
        this.audioController = new AudioController(dialerService);
    }

    public DialerService getDialerService() {
        return dialerService;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void stopRegistration() {
        if (registered) {
            registered = false;
            // The registration ended: the screen and the notification show it; the status line is the caller's (blocked, registering).
            dialerService.setRegistrationState(false);
            dialerService.setBalanceText("");
        }
        if (registrationWorker != null) {
            registrationWorker.running = false;
            registrationWorker.interrupt();
        }
    }

    /** 1 when this is the app as built (its package is the one its resources belong to), else 0. */
    public int isValidSigning(Context context) {
        return context.getPackageName().equals(R.class.getPackage().getName()) ? 1 : 0;
    }

    /**
     * Provisioning: asks the servers in turn, the last loaded (saved and pushed ones) first, each for up to
     * maxWaitSeconds, until the answer for this network type is loaded or blocks the account, for at most maxRetries rounds.
     * Replies reach processStunResponse through UdpReceiveThread2, which clears restarting once it has loaded the answer; a switch
     * loaded before (the saved answer) stays in use meanwhile. Returns whether the answer loaded the switch.
     */
    public boolean requestStunInfo() throws IOException {
        StunProvider sp = stunProvider;
        isRunning = true;
        sp.loadStunServers();
        sp.restarting = true;
        DatagramSocket socket = new DatagramSocket();
        sp.receiverThreads = new UdpReceiveThread2[]{new UdpReceiveThread2(this, "StunReceiver", socket)};
        sp.receiverThreads[0].start();
        ByteArray request = new ByteArray(2000);
        try {
            for (int retry = 0; retry < sp.maxRetries && (sp.restarting || !ByteUtils.stunLoaded) && !sp.blocked; retry++) {
                for (int i = sp.stunServerList.size() - 1; i >= 0 && (sp.restarting || !ByteUtils.stunLoaded) && !sp.blocked; i--) {
                    StunProvider.buildRequestV2(sp, request, 0);
                    request.length = ByteUtils.encode(request.arr, request.offset, request.length);
                    socket.send(new DatagramPacket(request.arr, request.offset, request.length, sp.stunServerList.get(i).address));
                    long end = System.currentTimeMillis() + StunProvider.maxWaitSeconds * 1000L;
                    synchronized (sp.waitLock) {
                        while ((sp.restarting || !ByteUtils.stunLoaded) && !sp.blocked && System.currentTimeMillis() < end) {
                            sp.waitLock.wait(100);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sp.stopThreads();
        }
        return !sp.restarting && ByteUtils.stunLoaded;
    }

    public String userName = "";
    public String productId = "";
    public String operatorId = "";
    public String imei = "";
    public final String callId = Long.toHexString(random.nextLong());
    private final String uniqueId = Integer.toHexString(random.nextInt());
    public int localPort;
    public int cseq = 1;
    int registerExpires;
    /** Set by each REGISTER until the switch answers it; RegistrationWorker sends it again meanwhile. */
    volatile boolean registerUnanswered;
    private boolean stopped;
    /** The signalling transport provisioning chose: one of the socket managers. */
    public Object socket;
    public PtlsConnection autoSignupConnection;
    public TlsAutoSignupReceiveThread autoSignupReceiver;
    public boolean pinChecked;
    public int incomingCallType;
    public final MessageSender messageSender = new MessageSender(this);
    public final GroupMessenger groupMessenger = new GroupMessenger(this);
    public RegistrationWorker registrationWorker;
    public final DtmfSender dtmfSender = new DtmfSender(this);
    public final AudioController audioController;
    public String remoteNumber = "";
    private String pin;
    private String pass;
    private String incomingRequest;
    /** The last INVITE this dialer sent; a CANCEL names it. */
    private String outgoingRequest;
    public volatile boolean playingRbt;
    public volatile boolean closing;
    public int mediaPadding;
    public PacketOwner packetOwner;
    public MediaReceiverThread mediaReceiver;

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
    public synchronized void startRegistration() {
        if (stopped) {
            return;
        }
        isRunning = true;
        isActive = true;
        started = true;
        if (socket == null) {
            socket = createTransport();
        }
        if (signupServerAddress != null && autoSignupReceiver == null) {
            startAutoSignup();
        }
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(switchAddress);
            localIp.copy(new ByteArray(probe.getLocalAddress().getHostAddress()));
            localPort = probe.getLocalPort();
        } catch (IOException e) {
            AppLog.logger.error("local address:  %s", e);
        }
        // The connection kind in use: 103 for TCP, 106 for DNS-shaped UDP (extension 110), else the signalling kind.
        DialerService.connectionState = socket instanceof TcpSocketManager ? 103
                : DialerService.signalingProtocol == 110 ? 106 : DialerService.signalingProtocol;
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
        stopRegistration();
        sendRegister(60);
        registrationWorker = new RegistrationWorker(this);
        registrationWorker.start();
    }

    /** Opens the PTLS connection to the auto-signup server that provisioning named; its receiver reopens it when it drops. */
    private void startAutoSignup() {
        try {
            autoSignupConnection = new PtlsConnection();
            autoSignupConnection.connect(signupServerAddress);
            autoSignupReceiver = new TlsAutoSignupReceiveThread(this, autoSignupConnection);
            autoSignupReceiver.start();
        } catch (IOException e) {
            AppLog.logger.error("auto signup:  %s", e);
        }
    }

    /** Registers from the provider's own thread. */
    public void run() {
        startRegistration();
    }

    /** Closes the transport, whichever kind, and ends the registration; the provider does not start again. */
    public synchronized void stop() {
        stopped = true;
        stopRegistration();
        if (autoSignupReceiver != null) {
            autoSignupReceiver.running = false;
            autoSignupReceiver.socket.close();
        }
        if (socket instanceof TcpSocketManager) {
            ((TcpSocketManager) socket).close();
        } else if (socket instanceof TlsSocketManager) {
            ((TlsSocketManager) socket).close();
        } else if (socket instanceof SshSocketManager) {
            ((SshSocketManager) socket).close();
        } else if (socket instanceof SocketManager) {
            ((SocketManager) socket).close();
        } else if (socket instanceof UdpSocketManager) {
            ((UdpSocketManager) socket).close();
            ((UdpSocketManager) socket).receiver.shutdown();
        } else if (socket instanceof DnsOverHttpsThread) {
            ((DnsOverHttpsThread) socket).running = false;
            ((DnsOverHttpsThread) socket).interrupt();
        } else if (socket instanceof RtpReceiverThread) {
            ((RtpReceiverThread) socket).running = false;
            ((DatagramSocket) ((RtpReceiverThread) socket).connection).close();
        }
    }

    /**
     * Signalling kinds beyond plain UDP and TCP, as DialerService.signalingProtocol names them; 120..124 are SocketManager modes 0..4.
     * 106 and extension "110" are the DNS-shaped UDP kind (UdpReceiveThread).
     */
    public static final int SIGNALLING_TLS = 104, SIGNALLING_SSH = 105, SIGNALLING_DOH = 112, SIGNALLING_QUIC = 113,
            SIGNALLING_MQTT = 120, SIGNALLING_PTLS = 121, SIGNALLING_RTMP = 122, SIGNALLING_SSL = 123, SIGNALLING_HTTP = 124;

    /** The socket manager for the signalling kind provisioning set; UDP unless the switch asked for TCP. */
    private Object createTransport() {
        // Provisioning names the kind as the extension of the current signalling protocol.
        String extension = StunProvider.getStunInfo2().getCurrentSignalingExtension();
        if (extension.matches("1[0-2][0-9]")) {
            DialerService.signalingProtocol = Integer.parseInt(extension);
        } else if (extension.equals("504")) {
            // "504" is the HTTP framing that SocketManager mode 4 sends to the protocol address.
            DialerService.signalingProtocol = SIGNALLING_HTTP;
        }
        switch (DialerService.signalingProtocol) {
            case SIGNALLING_TLS:
                return new TlsSocketManager(this);
            case SIGNALLING_SSH:
                return new SshSocketManager(this);
            case SIGNALLING_DOH:
                DnsOverHttpsThread receiver = new DnsOverHttpsThread(this, "SIPRecvThreadDoH", null);
                receiver.start();
                return receiver;
            case SIGNALLING_QUIC:
                return startQuic();
            case SIGNALLING_MQTT:
            case SIGNALLING_PTLS:
            case SIGNALLING_RTMP:
            case SIGNALLING_SSL:
            case SIGNALLING_HTTP:
                return new SocketManager(this, DialerService.signalingProtocol - SIGNALLING_MQTT);
            default:
                if (!StunProvider.getStunInfo2().useTCPforSignaling) {
                    return new UdpSocketManager(this);
                }
                // TCP signalling: frames are base64-encoded (protocolType 103) and two EF receivers poll (transport kind 4).
                DialerService.protocolType = 103;
                dns.DnsCodec.mode = 4;
                return new TcpSocketManager(this);
        }
    }

    /** QUIC-shaped UDP: RtpReceiverThread mode 4 reads the answers on the socket the requests leave from. */
    private RtpReceiverThread startQuic() {
        listening = true;
        RtpReceiverThread receiver = new RtpReceiverThread(this);
        try {
            receiver.attachUdpSocket(new DatagramSocket(), 0);
        } catch (IOException e) {
            AppLog.logger.error("QUIC socket:  %s", e);
        }
        receiver.start();
        return receiver;
    }

    /** Sends a REGISTER for userName; expires 0 ends the registration. */
    public void sendRegister(int expires) {
        registerExpires = expires;
        registerUnanswered = true;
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
        sendPacket(socket, r, switchAddress);
    }

    /** Puts the provisioned header in front of the scrambled message and hands it to the transport. */
    public void sendPacket(Object transport, ByteArray message, InetSocketAddress address) {
        ByteArray b = new ByteArray(message.length + 300);
        b.append(message);
        if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
            scramble(b);
            b.prepend(StunProvider.getStunInfo2().HEADER);
        }
        try {
            if (transport instanceof TcpSocketManager) {
                ((TcpSocketManager) transport).send(b);
            } else if (transport instanceof TlsSocketManager) {
                ((TlsSocketManager) transport).send(b);
            } else if (transport instanceof SshSocketManager) {
                ((SshSocketManager) transport).send(b);
            } else if (transport instanceof SocketManager) {
                ((SocketManager) transport).send(b);
            } else if (transport instanceof UdpSocketManager) {
                UdpSocketManager udp = (UdpSocketManager) transport;
                // The DNS-shaped receiver closes the socket after each answer, and the manager drops a send that finds none open:
                // a fresh socket takes its place first.
                DatagramSocket queued = udp.sockets.peek();
                if (!udp.isPaused() && (queued == null || queued.isClosed())) {
                    udp.sockets.remove(queued);
                    DatagramSocket fresh = new DatagramSocket();
                    if (!udp.sockets.offer(fresh)) {
                        fresh.close();
                    }
                }
                udp.send(b, address);
            } else if (transport instanceof DnsOverHttpsThread) {
                sendOverHttps((DnsOverHttpsThread) transport, b);
            } else if (transport instanceof RtpReceiverThread) {
                RtpReceiverThread receiver = (RtpReceiverThread) transport;
                byte[] packet = ((QuicCodec) receiver.sink).encode(b.arr, b.offset, b.length);
                ((DatagramSocket) receiver.connection).send(new DatagramPacket(packet, packet.length, address));
            }
        } catch (IOException e) {
            AppLog.logger.error("sendPacket:  %s", e);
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

    /** Every message the receive threads read ends here: the switch's requests (a call, its end) and its answers. */
    public void handleIncomingPacket(ByteArray b) {
        String message = b.toString();
        String[] head = message.split("\r\n\r\n", 2);
        String body = head.length > 1 ? head[1] : "";
        if (message.startsWith("INVITE ")) {
            incomingRequest = message;
            incomingCallType = body.startsWith("m=video") ? 1 : 0;
            remoteNumber = header(head[0], "From").replaceAll("^<sip:([^@]*)@.*", "$1");
            setCallState(CallState.RINGING);
            dialerService.showCallScreen(remoteNumber, true);
            return;
        } else if (message.startsWith("BYE ")) {
            setCallState(CallState.READY);
            return;
        } else if (message.startsWith("ACK ")) {
            // The switch's answer to the media kind an accepted call's 200 named: the port it serves that kind at.
            if (callState == CallState.INCALL && body.startsWith("m=audio ")) {
                startMedia(Integer.parseInt(body.substring(8).trim()));
            }
            return;
        }
        if (!message.startsWith("SIP/2.0 ") || message.length() < 11) {
            return;
        }
        String method = header(head[0], "CSeq").replaceAll("^\\d+ ", "");
        int code;
        try {
            code = Integer.parseInt(message.substring(8, 11));
        } catch (NumberFormatException e) {
            return;
        }
        if (code < 200) {
            return;
        }
        if (method.equals("REGISTER")) {
            registerUnanswered = false;
            registered = code < 300 && registerExpires > 0;
            DialerService.interceptOutgoingCalls = registered;
            String[] money = header(head[0], "Balance").split(" ");
            balance = money[0];
            currency = money.length > 1 ? money[1] : "";
            AppLog.logger.info("REGISTER answered:  %s", code);
            dialerService.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(dialerService.getPackageName())
                    .putExtra("GET_REGISTRATION_STATUS", ""));
        } else if (method.equals("INVITE") && callState == CallState.INITIATING
                && header(head[0], "Call-ID").equals(header(outgoingRequest, "Call-ID"))) {
            setCallState(code == 200 ? CallState.INCALL : CallState.READY);
            if (code == 200 && body.startsWith("m=audio ")) {
                startMedia(Integer.parseInt(body.substring(8).trim()));
            }
        } else if (method.equals("INFO") && body.startsWith("iTelSwitchPlus:PinCheck")) {
            pinChecked = code == 200;
            dialerService.handler.post(new PinChangeTask(dialerService, pinChecked, pin, pass));
        } else if (method.equals("INFO") && !body.isEmpty()) {
            dialerService.handler.post(new RateInfoTask(dialerService, body, 0));
        } else if (method.equals("MESSAGE")) {
            dialerService.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.message.delivery").putExtra("status", code));
        }
    }

    /** A request laid out as RateInfoTask lays out its INFO, to the given user at the switch. */
    public ByteArray buildRequest(String method, String to, String headers, String body) {
        ByteArray request = new ByteArray(body.length() + 1400);
        request.append(method + " sip:").append(to).append("@");
        appendDomain(request);
        request.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ").append(localIp).append(":").append(localPort);
        request.append(";rport;branch=z9hG4bKPj");
        appendUniqueId(request);
        request.append("\r\nMax-Forwards: 70\r\nFrom: <sip:").append(userName).append("@");
        appendDomain(request);
        request.append(">;tag=111");
        appendUniqueId(request);
        request.append("\r\nTo: <sip:").append(to).append("@");
        appendDomain(request);
        request.append(">\r\nCall-ID: ").append(callId);
        appendUniqueId(request);
        request.append("@").append(localIp).append("\r\nCSeq: ").append(cseq++).append(" " + method + "\r\n");
        request.append(headers).append("Content-Type: text/plain\r\nContent-Length:").append(body.length());
        request.append("\r\n\r\n").append(body);
        return request;
    }

    public void sendRequest(String method, String to, String headers, String body) {
        sendPacket(socket, buildRequest(method, to, headers, body), switchAddress);
    }

    public void startCall(String number, int type) {
        remoteNumber = number;
        setCallState(CallState.INITIATING);
        ByteArray invite = buildRequest("INVITE", number, "", (type == 1 ? "m=video" : "m=audio") + " 0 " + mediaProtocol());
        outgoingRequest = invite.toString();
        sendPacket(socket, invite, switchAddress);
    }

    /** Answers the ringing call with 200 naming the media kind this dialer reads (the switch's ACK gives the port), or refuses it with 486. */
    public void answerCall(int code) {
        if (incomingRequest == null) {
            return;
        }
        String head = incomingRequest.split("\r\n\r\n", 2)[0];
        ByteArray answer = new ByteArray(1000).append("SIP/2.0 " + code + (code == 200 ? " OK" : " Busy Here"));
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            answer.append("\r\n" + name + ": " + header(head, name));
        }
        String offer = code == 200 ? (incomingCallType == 1 ? "m=video" : "m=audio") + " 0 " + mediaProtocol() : "";
        answer.append("\r\nContent-Length: " + offer.length() + "\r\n\r\n" + offer);
        incomingRequest = null;
        setCallState(code == 200 ? CallState.INCALL : CallState.READY);
        sendPacket(socket, answer, switchAddress);
    }

    /** Refuses a ringing call, cancels an unanswered outgoing one (CANCEL with the INVITE's Via, From, To, Call-ID and CSeq number), else ends the call. */
    public void rejectCall() {
        if (callState == CallState.RINGING) {
            answerCall(486);
        } else if (callState == CallState.INITIATING) {
            String head = outgoingRequest.split("\r\n\r\n", 2)[0];
            ByteArray cancel = new ByteArray(1000).append("CANCEL" + head.substring(6, head.indexOf("\r\n")));
            for (String name : new String[]{"Via", "From", "To", "Call-ID"}) {
                cancel.append("\r\n" + name + ": " + header(head, name));
            }
            cancel.append("\r\nCSeq: " + header(head, "CSeq").replace("INVITE", "CANCEL") + "\r\nContent-Length: 0\r\n\r\n");
            sendPacket(socket, cancel, switchAddress);
            setCallState(CallState.READY);
        } else {
            sendRequest("BYE", remoteNumber, "", "");
            setCallState(CallState.READY);
        }
    }

    /** Reads the call's RTP from the switch's media port over the transport provisioning named (TCP unless startOtherMedia takes it) and plays it. */
    public void startMedia(int port) {
        try {
            if (startOtherMedia(mediaProtocol(), new InetSocketAddress(switchAddress.getAddress(), port))) {
                return;
            }
            java.net.Socket media = new java.net.Socket(switchAddress.getAddress(), port);
            mediaReceiver = new MediaReceiverThread(this, packetOwner, packetOwner);
            mediaReceiver.start();
            mediaReceiver.attachTcpSocket(media, 0);
        } catch (IOException e) {
            AppLog.logger.error("media:  %s", e);
        }
    }

    /** Media kinds besides the signalling codes (SIGNALLING_*) that name the same transports: plain TCP, and DNS-shaped UDP (106, as UdpReceiveThread reads it). */
    public static final int MEDIA_TCP = 0, MEDIA_DNS_UDP = 106;
    /** The call's media receiver when it is not the TCP one: MediaReceiverThread over UDP, RtpReceiverThread or SdnsReceiverThread. */
    public volatile Thread mediaThread;

    /** The media transport provisioning named: the first code of its media protocol sequence, else TCP or DNS-shaped UDP as useTCPforRTP says. */
    public static int mediaProtocol() {
        StunInfo info = StunProvider.getStunInfo2();
        String first = info.dialerProtocolSequenceMediaResp.toString().trim().split("\\D+")[0];
        return first.isEmpty() ? (info.useTCPforRTP ? MEDIA_TCP : MEDIA_DNS_UDP) : Integer.parseInt(first);
    }

    /** Starts the receiver for media over PTLS, RTMP, SSL, TLS (RtpReceiverThread modes 0..3), DNS-shaped UDP or DNS over HTTPS; false for TCP. */
    private boolean startOtherMedia(int protocol, InetSocketAddress media) throws IOException {
        Thread receiver;
        if (protocol == SIGNALLING_PTLS) {
            PtlsConnection connection = new PtlsConnection();
            connection.connect(media);
            RtpReceiverThread r = new RtpReceiverThread(this, packetOwner, packetOwner, 0);
            r.attachPtlsConnection(connection, 0);
            receiver = r;
        } else if (protocol == SIGNALLING_RTMP) {
            PlainTcpConnection connection = new PlainTcpConnection();
            connection.connect(media, 5000);
            RtpReceiverThread r = new RtpReceiverThread(this, packetOwner, packetOwner, 1);
            r.attachRtmpConnection(connection, 0);
            receiver = r;
        } else if (protocol == SIGNALLING_SSL) {
            SslConnection connection = new SslConnection();
            connection.connect(media, 5000);
            RtpReceiverThread r = new RtpReceiverThread(this, packetOwner, packetOwner, 2);
            r.attachSslConnection(connection, 0);
            receiver = r;
        } else if (protocol == SIGNALLING_TLS) {
            TlsConnection connection = new TlsConnection();
            connection.connect(media, 5000);
            RtpReceiverThread r = new RtpReceiverThread(this, packetOwner, packetOwner, 3);
            r.attachTlsConnection(connection, 0);
            receiver = r;
        } else if (protocol == MEDIA_DNS_UDP) {
            MediaReceiverThread r = new MediaReceiverThread("ReceiverThreadUDP");
            r.provider = this;
            r.rbtPlayer = packetOwner;
            r.packetHandler = packetOwner;
            receiver = r;
        } else if (protocol == SIGNALLING_DOH) {
            receiver = new SdnsReceiverThread(this, packetOwner, packetOwner);
        } else {
            return false;
        }
        mediaThread = receiver;
        receiver.start();
        if (!(receiver instanceof RtpReceiverThread)) {
            new Thread(() -> requestMedia(receiver, media), "MediaRequests").start();
        }
        return true;
    }

    /** DNS-shaped UDP and DNS over HTTPS answer one packet per request: asks the media port for the next one while the call lasts. */
    private void requestMedia(Thread receiver, InetSocketAddress media) {
        for (int seq = 0; mediaThread == receiver; seq++) {
            try {
                java.util.function.BooleanSupplier answered;
                if (receiver instanceof MediaReceiverThread) {
                    DatagramSocket socket = new DatagramSocket();
                    byte[] request = String.valueOf(seq).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(request, request.length, media));
                    ((MediaReceiverThread) receiver).attachUdpSocket(socket, callId);
                    answered = socket::isClosed;
                } else {
                    SdnsReceiverThread r = (SdnsReceiverThread) receiver;
                    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + media.getHostString() + ":"
                            + media.getPort() + "/resolve?type=TXT&name=" + seq).openConnection();
                    connection.setSSLSocketFactory(TlsConnection.switchContext().getSocketFactory());
                    r.httpConnection = connection;
                    r.paused = false;
                    synchronized (r) {
                        r.notify();
                    }
                    answered = () -> r.httpConnection == null;
                }
                // Gives the receiver up to 0.5 s to take the request and answer before asking for the next packet.
                for (int i = 0; i < 100 && !answered.getAsBoolean() && mediaThread == receiver; i++) {
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                AppLog.logger.error("media request:  %s", e);
            }
        }
        if (receiver instanceof MediaReceiverThread) {
            // A request sent as the call ended gets no answer: closing its socket ends the receiver's wait.
            ((MediaReceiverThread) receiver).attachUdpSocket(null, null);
        }
    }

    /** Ends the receiver startOtherMedia started; its request loop ends with it. */
    private void stopOtherMedia() {
        Thread receiver = mediaThread;
        mediaThread = null;
        if (receiver instanceof RtpReceiverThread) {
            RtpReceiverThread r = (RtpReceiverThread) receiver;
            r.running = false;
            if (r.connection instanceof PlainTcpConnection) {
                ((PlainTcpConnection) r.connection).close();
            } else if (r.connection instanceof TlsConnection) {
                ((TlsConnection) r.connection).close();
            }
        } else if (receiver instanceof MediaReceiverThread) {
            ((MediaReceiverThread) receiver).running = false;
        } else if (receiver instanceof SdnsReceiverThread) {
            ((SdnsReceiverThread) receiver).running = false;
        }
        if (receiver != null) {
            synchronized (receiver) {
                receiver.notify();
            }
        }
    }

    private void setCallState(CallState state) {
        if (state == CallState.INITIATING) {
            packetOwner = new PacketOwner(this);
            playingRbt = true;
        } else if (state == CallState.RINGING) {
            packetOwner = new PacketOwner(this);
        } else if (state == CallState.READY && mediaReceiver != null) {
            mediaReceiver.running = false;
            mediaReceiver.attachTcpSocket(null, 0);
            mediaReceiver = null;
        }
        if (state == CallState.READY) {
            stopOtherMedia();
        }
        callState = state;
        dialerService.sendBroadcast(new Intent(CALL_ACTION).putExtra("state", state.name()).setPackage(dialerService.getPackageName()));
    }

    public void resetState() {
        pin = null;
        pass = null;
    }

    public void checkPin(String pin, String pass) {
        this.pin = pin;
        this.pass = pass;
        sendRequest("INFO", userName, "", "iTelSwitchPlus:PinCheck: " + pin + ":" + pass);
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }
}
