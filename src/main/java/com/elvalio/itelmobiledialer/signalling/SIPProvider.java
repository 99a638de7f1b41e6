package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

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
}
