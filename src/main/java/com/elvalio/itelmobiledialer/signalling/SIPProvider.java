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
import java.nio.charset.StandardCharsets;
import java.util.Random;

import app.receiver2.UdpReceiveThread2;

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
     * Provisioning: asks the servers in turn, the last loaded (saved and pushed ones) first, each for up to
     * maxWaitSeconds, until the answer for this network type is loaded or blocks the account, for at most maxRetries rounds.
     * Replies reach processStunResponse2 through UdpReceiveThread2. Returns whether the switch is known.
     */
    public boolean requestStunInfo() throws IOException {
        StunProvider sp = stunProvider;
        isRunning = true;
        sp.loadStunServers();
        ByteUtils.stunLoaded = false;
        DatagramSocket socket = new DatagramSocket();
        sp.receiverThreads = new UdpReceiveThread2[]{new UdpReceiveThread2(this, "StunReceiver", socket)};
        sp.receiverThreads[0].start();
        ByteArray request = new ByteArray(2000);
        try {
            for (int retry = 0; retry < sp.maxRetries && !ByteUtils.stunLoaded && !sp.blocked; retry++) {
                for (int i = sp.stunServerList.size() - 1; i >= 0 && !ByteUtils.stunLoaded && !sp.blocked; i--) {
                    StunProvider.buildRequestV2(sp, request, 0);
                    request.length = ByteUtils.encode(request.arr, request.offset, request.length);
                    socket.send(new DatagramPacket(request.arr, request.offset, request.length, sp.stunServerList.get(i).address));
                    long end = System.currentTimeMillis() + StunProvider.maxWaitSeconds * 1000L;
                    synchronized (sp.waitLock) {
                        while (!ByteUtils.stunLoaded && !sp.blocked && System.currentTimeMillis() < end) {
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
        return ByteUtils.stunLoaded;
    }
}
