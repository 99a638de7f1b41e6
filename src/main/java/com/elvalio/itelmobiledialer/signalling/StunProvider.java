package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.widget.n2_2;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BankList;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

import action.ActionTask;
import app.sync.DialerConfig;
import dnsprobe.DomainUpdateTask;
import logging.AppLog;
import app.receiver2.StunReceiveThread;
import app.receiver2.UdpReceiveThread2;
import sim.SimInfo;

import kotlin.reflect.ProtocolUtil;

public final class StunProvider {
    public static volatile StunInfo stunInfo;
    public static int[] pendingNetworkTypes = {4, 7, 1, 2, 5, 6, 3, 0};
    public static int maxWaitSeconds;
    public volatile InetSocketAddress[] stunServers;
    public int pendingRetries;
    public volatile boolean restarting;
    public StunReceiveThread[] senderThreads;
    public UdpReceiveThread2[] receiverThreads;
    public volatile ArrayList<StunServer> stunServerList = new ArrayList<>();
    public final Object waitLock = new Object();
    public final int socketPoolSize;
    public final int maxRetries;
    public final int[] defaultNetworkTypes;
    public final int[] fallbackNetworkTypes;
    public boolean blocked;
    public boolean switchValid;
    public int socketIndex;
    public int retryIndex;
    public final HashSet<Integer> addedIps;
    public final SIPProvider sipProvider;
    public volatile int networkState;

    static {
        maxWaitSeconds = 30;
        if (DialerService.dialer == DialerService.Dialer.LITE) {
            maxWaitSeconds = 30;
        } else {
            maxWaitSeconds = 30;
        }
    }

    public StunProvider(SIPProvider sipProvider) {
        socketPoolSize = 20;
        maxRetries = 8;
        defaultNetworkTypes = new int[]{4};
        fallbackNetworkTypes = new int[]{0};
        blocked = false;
        switchValid = false;
        this.socketIndex = 1;
        this.retryIndex = 1;
        addedIps = new HashSet<>(100);
        this.sipProvider = sipProvider;
        networkState = 1;
    }

    public static void buildRequestV1(StunProvider stunProvider, ByteArray byteArray, int incomingPacket) {
        byteArray.reset();
        int headerForm = (DialerUtils.randomInt() % 25) % 10;
        if (headerForm < 2) {
            byteArray.appendByte(0);
            byteArray.appendByte(1);
            byteArray.appendByte(DialerUtils.randomInt() % 10);
            byteArray.appendByte(DialerUtils.randomInt() % 10);
        } else if (headerForm < 4) {
            byteArray.appendByte(0);
            byteArray.appendByte(8);
            byteArray.appendByte(DialerUtils.randomInt() % 10);
            byteArray.appendByte(DialerUtils.randomInt() % 10);
        } else if (headerForm >= 6) {
            for (int index = 0; index < 4; index++) {
                byteArray.appendByte(DialerUtils.randomInt() % 10);
            }
        } else {
            byteArray.appendByte(0);
            byteArray.appendByte(0);
            byteArray.appendByte(DialerUtils.randomInt() % 10);
            byteArray.appendByte(DialerUtils.randomInt() % 10);
        }
        for (int index = 4; index < 20; index++) {
            byteArray.appendByte(DialerUtils.randomInt() % 100);
        }
        byteArray.appendByte(0);
        byteArray.appendByte(3);
        byteArray.appendByte(0);
        byteArray.appendByte(4);
        byteArray.appendByte(0);
        byteArray.appendByte(0);
        byteArray.appendByte(0);
        byteArray.appendByte(0);
        byteArray.appendByte(128);
        byteArray.appendByte(0);
        byteArray.appendByte(((stunProvider.sipProvider.dialerService.getUserName().length() >> 8) & 255));
        byteArray.appendByte((stunProvider.sipProvider.dialerService.getUserName().length() & 255));
        byteArray.append(stunProvider.sipProvider.dialerService.getUserName());
        String string = stunProvider.sipProvider.dialerService.getString(R.string.primary_opcode);
        if (string.length() != 0) {
            byteArray.appendByte(128);
            byteArray.appendByte(48);
            byteArray.appendByte(((string.length() >> 8) & 255));
            byteArray.appendByte((string.length() & 255));
            byteArray.append(string);
        }
        if (incomingPacket > 0) {
            byteArray.appendByte(144);
            byteArray.appendByte(115);
            byteArray.appendByte(0);
            byteArray.appendByte(2);
            byteArray.appendByte(((incomingPacket >> 8) & 255));
            byteArray.appendByte((incomingPacket & 255));
        }
        byteArray.appendByte(128);
        byteArray.appendByte(7);
        byteArray.appendByte(0);
        byteArray.appendByte(1);
        int platformLevel;
        if (DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.LITE_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.TEST) {
            platformLevel = 2;
        } else {
            platformLevel = 1;
        }
        byteArray.appendByte((platformLevel & 255));
        byteArray.appendByte(144);
        byteArray.appendByte(19);
        byteArray.appendByte(0);
        byteArray.appendByte(4);
        long clientId = DialerUtils.getClientId(stunProvider.sipProvider.dialerService);
        byteArray.appendByte((255 & (clientId >> 24)));
        byteArray.appendByte((255 & (clientId >> 16)));
        byteArray.appendByte((255 & (clientId >> 8)));
        byteArray.appendByte((clientId & 255));
        byteArray.appendByte(56);
        byteArray.appendByte(0);
        byteArray.appendByte(0);
        byteArray.appendByte(4);
        byteArray.appendByte(((Build.VERSION.SDK_INT >> 24) & 255));
        byteArray.appendByte(((Build.VERSION.SDK_INT >> 16) & 255));
        byteArray.appendByte(((Build.VERSION.SDK_INT >> 8) & 255));
        byteArray.appendByte((Build.VERSION.SDK_INT & 255));
        if (!stunProvider.sipProvider.clientInfo.isEmpty()) {
            byteArray.appendByte(144);
            byteArray.appendByte(16);
            byteArray.appendByte(((stunProvider.sipProvider.clientInfo.length >> 8) & 255));
            byteArray.appendByte((stunProvider.sipProvider.clientInfo.length & 255));
            byteArray.append(stunProvider.sipProvider.clientInfo);
        }
        if (!TextUtils.isEmpty(stunProvider.sipProvider.dialerService.getPhoneNumber(false))
                && (DialerUtils.canReadPhoneNumber(stunProvider.sipProvider.context)
                || DialerUtils.canReadPhoneState(stunProvider.sipProvider.context))) {
            byteArray.appendByte(128);
            byteArray.appendByte(83);
            ByteArray byteArray2 = new ByteArray(stunProvider.sipProvider.dialerService.getPhoneNumber(false));
            byteArray.appendByte(((byteArray2.length >> 8) & 255));
            byteArray.appendByte((byteArray2.length & 255));
            byteArray.append(byteArray2);
        }
        byteArray.appendByte(144);
        byteArray.appendByte(17);
        ByteArray byteArray3 = new ByteArray(SIPProvider.getVersion());
        byteArray.appendByte(((byteArray3.length >> 8) & 255));
        byteArray.appendByte((byteArray3.length & 255));
        byteArray.append(byteArray3);
        if (byteArray.arr[0] > 10) {
            byteArray.arr[5] = 3;
        } else {
            byteArray.arr[5] = -87;
        }
        if (byteArray.arr[1] < 10) {
            byteArray.arr[10] = -92;
        } else {
            byteArray.arr[10] = 33;
        }
        if (byteArray.arr[2] > 15) {
            byteArray.arr[13] = 0;
        } else {
            byteArray.arr[13] = 19;
        }
        if (byteArray.arr[3] > 25) {
            byteArray.arr[18] = -66;
        } else {
            byteArray.arr[18] = 18;
        }
        for (int index = 20; index < byteArray.length; index++) {
            byteArray.arr[index] = (byte) ((byteArray.arr[index] ^ byteArray.arr[index % 20]) & 255);
        }
        int paddingLength = DialerUtils.randomInt() % 50;
        for (int index = 0; index < paddingLength; index++) {
            byteArray.appendByte(DialerUtils.randomInt());
        }
    }

    public static void buildRequestV2(StunProvider stunProvider, ByteArray byteArray, int incomingFramePerPacket) {
        byteArray.reset();
        for (int index = 0; index < 4; index++) {
            byteArray.appendByte(DialerUtils.randomInt() % 100);
        }
        byteArray.appendByte(128);
        byteArray.appendByte(0);
        byteArray.appendByte(((stunProvider.sipProvider.dialerService.getUserName().length() >> 8) & 255));
        byteArray.appendByte((stunProvider.sipProvider.dialerService.getUserName().length() & 255));
        byteArray.append(stunProvider.sipProvider.dialerService.getUserName());
        String string = stunProvider.sipProvider.dialerService.getString(R.string.primary_opcode);
        if (string.length() != 0) {
            byteArray.appendByte(128);
            byteArray.appendByte(48);
            byteArray.appendByte(((string.length() >> 8) & 255));
            byteArray.appendByte((string.length() & 255));
            byteArray.append(string);
        }
        if (incomingFramePerPacket > 0) {
            byteArray.appendByte(144);
            byteArray.appendByte(115);
            byteArray.appendByte(0);
            byteArray.appendByte(2);
            byteArray.appendByte(((incomingFramePerPacket >> 8) & 255));
            byteArray.appendByte((incomingFramePerPacket & 255));
        }
        if (!stunProvider.sipProvider.clientInfo.isEmpty()) {
            byteArray.appendByte(144);
            byteArray.appendByte(16);
            byteArray.appendByte(((stunProvider.sipProvider.clientInfo.length >> 8) & 255));
            byteArray.appendByte((stunProvider.sipProvider.clientInfo.length & 255));
            byteArray.append(stunProvider.sipProvider.clientInfo);
        }
        byteArray.appendByte(144);
        byteArray.appendByte(17);
        ByteArray byteArray2 = new ByteArray(SIPProvider.getVersion());
        byteArray.appendByte(((byteArray2.length >> 8) & 255));
        byteArray.appendByte((byteArray2.length & 255));
        byteArray.append(byteArray2);
        if (!TextUtils.isEmpty(stunProvider.sipProvider.dialerService.getPhoneNumber(false))) {
            if (DialerUtils.canReadPhoneNumber(stunProvider.sipProvider.context)
                    || DialerUtils.canReadPhoneState(stunProvider.sipProvider.context)) {
                byteArray.appendByte(128);
                byteArray.appendByte(83);
                ByteArray byteArray3 = new ByteArray(stunProvider.sipProvider.dialerService.getPhoneNumber(false));
                byteArray.appendByte(((byteArray3.length >> 8) & 255));
                byteArray.appendByte((byteArray3.length & 255));
                byteArray.append(byteArray3);
            }
        }
        byteArray.appendByte(128);
        byteArray.appendByte(7);
        byteArray.appendByte(0);
        byteArray.appendByte(1);
        byteArray.appendByte((((DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.LITE_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.TEST) ? 2 : 1) & 255));
        byteArray.appendByte(144);
        byteArray.appendByte(19);
        byteArray.appendByte(0);
        byteArray.appendByte(4);
        long clientId = DialerUtils.getClientId(stunProvider.sipProvider.dialerService);
        byteArray.appendByte((255 & (clientId >> 24)));
        byteArray.appendByte((255 & (clientId >> 16)));
        byteArray.appendByte((255 & (clientId >> 8)));
        byteArray.appendByte((clientId & 255));
        byteArray.appendByte(56);
        byteArray.appendByte(0);
        byteArray.appendByte(0);
        byteArray.appendByte(4);
        byteArray.appendByte(((Build.VERSION.SDK_INT >> 24) & 255));
        byteArray.appendByte(((Build.VERSION.SDK_INT >> 16) & 255));
        byteArray.appendByte(((Build.VERSION.SDK_INT >> 8) & 255));
        byteArray.appendByte((Build.VERSION.SDK_INT & 255));
        for (int index = 4; index < byteArray.length; index++) {
            byteArray.arr[index] = (byte) ((byteArray.arr[index] ^ byteArray.arr[index % 4]) & 255);
        }
        int paddingLength = DialerUtils.randomInt() % 100;
        for (int index = 0; index < paddingLength; index++) {
            byteArray.appendByte(DialerUtils.randomInt());
        }
    }

    public static String buildReportString(StunProvider stunProvider, int incomingFramePerPacket) {
        StringBuilder builder = new StringBuilder();
        builder.append(DialerUtils.randomInt() % 1000);
        builder.append(";");
        builder.append(stunProvider.sipProvider.dialerService.getUserName());
        builder.append(";");
        Context context = stunProvider.sipProvider.dialerService;
        String string = context.getString(R.string.primary_opcode);
        if (string.length() == 0) {
            string = "-1";
        }
        builder.append(string);
        builder.append(";");
        if (incomingFramePerPacket > 0) {
            builder.append(incomingFramePerPacket);
            builder.append(";");
        } else {
            builder.append("-1;");
        }
        if (!stunProvider.sipProvider.clientInfo.isEmpty()) {
            builder.append(stunProvider.sipProvider.clientInfo);
            builder.append(";");
        } else {
            builder.append("-1;");
        }
        builder.append(SIPProvider.getVersion());
        builder.append(";0x3800;");
        builder.append(DialerUtils.getClientId(context));
        builder.append(";");

        builder.append(DialerService.dialerType != DialerService.DialerType.EXPRESS_PLATINUM
                && DialerService.dialerType != DialerService.DialerType.PLUS_PLATINUM
                && DialerService.dialerType != DialerService.DialerType.LITE_PLATINUM
                && DialerService.dialerType != DialerService.DialerType.TEST ? "1" : "2");
        builder.append(";;");
        stunProvider.sipProvider.connectionState.toString();
        try {
            if (TextUtils.isEmpty(DialerConfig.simInfoOverride)) {
                ArrayList simList = ProtocolUtil.activeSims(stunProvider.sipProvider.context);
                AppLog.logger.debug("SIMInfo %s", simList);
                if (simList.size() == 1 && ((SimInfo) simList.get(0)).status != 0) {
                    builder.append(((SimInfo) simList.get(0)).identifier);
                    builder.append(";");
                } else if (simList.size() == 2) {
                    if (((SimInfo) simList.get(0)).status != 0) {
                        builder.append(((SimInfo) simList.get(0)).identifier);
                        builder.append(";");
                    }
                    if (!Objects.equals(((SimInfo) simList.get(0)).identifier, ((SimInfo) simList.get(1)).identifier)
                            && ((SimInfo) simList.get(1)).status != 0) {
                        builder.append(((SimInfo) simList.get(1)).identifier);
                        builder.append(";");
                    }
                }
            } else {
                builder.append(";");
                builder.append(";");
                builder.append(DialerUtils.encode(DialerConfig.simInfoOverride));
                builder.append(";");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static DatagramSocket bindSocket(StunProvider stunProvider, String str) {
        int poolSize = stunProvider.socketPoolSize;
        try {
            stunProvider.socketIndex = ++stunProvider.socketIndex % poolSize;
            int port = (DialerUtils.randomInt() % 1000) + 33000;
            DatagramSocket datagramSocket = null;
            // try consecutive ports until one can be bound
            while (datagramSocket == null) {
                try {
                    datagramSocket = new DatagramSocket(port);
                    datagramSocket.setSoTimeout(60000);
                } catch (SocketException ignored) {
                    port++;
                }
            }
            if (stunProvider.senderThreads == null) {
                stunProvider.senderThreads = new StunReceiveThread[poolSize];
            }
            StunReceiveThread stunReceiveThread = stunProvider.senderThreads[stunProvider.socketIndex];
            if (stunReceiveThread != null && stunReceiveThread.isAlive()) {
                stunProvider.senderThreads[stunProvider.socketIndex].changeSocket(datagramSocket, str);
            } else {
                stunProvider.senderThreads[stunProvider.socketIndex] =
                        new StunReceiveThread(stunProvider.sipProvider, str, datagramSocket);
                stunProvider.senderThreads[stunProvider.socketIndex].start();
            }
            return datagramSocket;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void startPlatformLoader(StunProvider stunProvider) {
        switch (DialerService.dialerType) {
            case LITE_GOLD:
                new PlatformStunLoader(stunProvider, "android.lite.gold");
                break;
            case LITE_PLATINUM:
                new PlatformStunLoader(stunProvider, "android.lite.platinum");
                break;
            case PLUS_GOLD:
                new PlatformStunLoader(stunProvider, "android.plus.gold");
                break;
            case PLUS_PLATINUM:
                new PlatformStunLoader(stunProvider, "android.plus.platinum");
                break;
            default:
                new PlatformStunLoader(stunProvider, "android.lite.gold");
                break;
        }
    }

    public static byte[] getConnectBytes() {
        final String[] liteContactLines = {"CONNECT 203.0.113.36e@@@e"};
        final String[] plusContactLines = {"CONNECT 203.0.113.36e@@@e"};
        if (DialerService.dialer == DialerService.Dialer.LITE) {
            int position = Math.abs(SIPProvider.random.nextInt() % liteContactLines.length);
            return liteContactLines[position].getBytes();
        }
        int position = Math.abs(SIPProvider.random.nextInt() % plusContactLines.length);
        return plusContactLines[position].getBytes();
    }

    public static synchronized StunInfo getStunInfo2() {
        if (stunInfo == null) {
            AppLog.logger.debug("new StunInfo(): getStunInfo()");
            stunInfo = new StunInfo();
        }
        return stunInfo;
    }

    public static int[] removeValue(int[] list, int item) {
        if (list.length != 0) {
            for (int value : list) {
                if (value == item) {
                    int[] result = new int[(list.length - 1)];
                    int index = 0;
                    for (int value2 : list) {
                        if (value2 != item) {
                            result[index] = value2;
                            index++;
                        }
                    }
                    return result;
                }
            }
        }
        return list;
    }

    public final void loadStunInfoFromFile() {
        StunInfo stunInfo2;
        try {
            String fileName = "STUN_INFO_" + sipProvider.dialerService.getUserName();
            File file = new File(sipProvider.dialerService.getFilesDir(), fileName);
            if (file.exists() && file.length() < 1048576L) {
                // Closed also when reading fails.
                try (InputStream fileInput = sipProvider.dialerService.openFileInput(fileName);
                     ObjectInputStream objectInputStream = new ObjectInputStream(fileInput)) {
                    stunInfo2 = (StunInfo) objectInputStream.readObject();
                }
            } else {
                if (file.exists()) {
                    file.delete();
                }
                stunInfo2 = null;
            }
        } catch (Throwable e) {
            stunInfo2 = getStunInfo2();
            e.printStackTrace();
        }
        if (stunInfo2 != null) {
            if ((stunInfo2.SWITCH_PORT == 0 && stunInfo2.switchIPInt == 0) || !stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
                if (!stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
                    DialerService dialerService = sipProvider.dialerService;
                    String message = stunInfo2.restrictedCountryErrorMsg.toString();
                    dialerService.handler.postDelayed(new ActionTask(7, dialerService, message), 1000L);
                }
                sipProvider.dialerService.updateStatus("");
                sipProvider.dialerService.setOperatorName(stunInfo2.operatorName.toString());
                sipProvider.dialerService.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");
                if (!stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
                    sipProvider.dialerService.showStatus(sipProvider.dialerService.getStatusMessage(29));
                } else {
                    sipProvider.dialerService.showStatus(sipProvider.dialerService.getStatusMessage(5));
                }
                sipProvider.setConnected(false);
                return;
            }
            if (sipProvider.isValidSigning(sipProvider.dialerService) == 0) {
                stunInfo2.operatorName.reset();
                stunInfo2.operatorName.append("BAD DIALER");
                stunInfo2.operatorWebsite.clear();
                stunInfo2.operatorWebsite.add("Please contact with www.dialer-vendor.example");
                stunInfo2.SWITCH_PORT = 0;
                stunInfo2.switchIPInt = 16777216;
                stunInfo2.SWITCH_IP.reset();
                stunInfo2.SWITCH_IP.append(1).append((char) 46);
                stunInfo2.SWITCH_IP.append(0).append((char) 46);
                stunInfo2.SWITCH_IP.append(0).append((char) 46);
                stunInfo2.SWITCH_IP.append(0);
                SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.switchIPInt), stunInfo2.SWITCH_PORT);
                int headerSize = (DialerUtils.randomInt() + 1) & 255;
                stunInfo2.HEADER = new ByteArray(headerSize);
                stunInfo2.RTP_HEADER = new ByteArray(headerSize);
                for (int index = 0; index < headerSize; index++) {
                    stunInfo2.HEADER.appendByte(DialerUtils.randomInt());
                    stunInfo2.RTP_HEADER.appendByte(DialerUtils.randomInt());
                }
                stunInfo2.keys = new ByteArray(5);
                stunInfo2.keys.append("09877");
            }
            if (stunInfo2.switchIPInt != 0) {
                SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.switchIPInt), stunInfo2.SWITCH_PORT);
            } else if (stunInfo2.outboundServerIP != 0) {
                SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.outboundServerIP), stunInfo2.outboundServerPort);
            }
            if (stunInfo2.advancedEncodingLevel == 0) {
                if (stunInfo2.protocolAddresses == null || stunInfo2.protocolAddresses.size() <= 0 || stunInfo2.getCurrentSignalingProtocol().getAddressList().size() <= 0) {
                    if (stunInfo2.useXorEncoding) {
                        int port = n2_2.b(20, stunInfo2.SWITCH_PORT + 2);
                        SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), port);
                    }
                } else if (!ProtocolInfo.shouldUseRandomPort(stunInfo2) || !stunInfo2.useXorEncoding) {
                    SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0));
                } else {
                    SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0), n2_2.b(20, 2));
                }
            } else if (stunInfo2.protocolAddresses == null || stunInfo2.protocolAddresses.size() <= 0 || stunInfo2.getCurrentSignalingProtocol().getAddressList().size() <= 0) {
                int port = n2_2.b(10, stunInfo2.SWITCH_PORT + 22);
                SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), port);
            } else if (!ProtocolInfo.shouldUseRandomPort(stunInfo2)) {
                SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0));
            } else {
                SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0), n2_2.b(10, 22));
            }
            SIPProvider.smsServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.smsServerIP), stunInfo2.smsServerPort);
            SIPProvider.rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.rateServerIP), stunInfo2.rateServerPort);
            SIPProvider.topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.mobileTopUpServerIP), stunInfo2.mobileTopUpServerPort);
            SIPProvider.balanceServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.balanceServerIP), stunInfo2.balanceServerPort);
            if (!stunInfo2.isAutoSignupIpInvalid()) {
                SIPProvider.signupServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.signupInt), stunInfo2.AUTOSIGNUP_PORT);
            }
            restarting = false;
            if (!stunInfo2.isSwitchIpIntAndPortInvalid()) {
                synchronized (waitLock) {
                    ByteUtils.stunLoaded = true;
                    waitLock.notify();
                }
            }
        } else {
            stunInfo2 = getStunInfo2();
        }
        stunInfo2.VOIP = true;
        stunInfo2.IM = false;
        stunInfo2.VIDEO = false;
        stunInfo2.FILE_TRANSFER = false;
        if (stunInfo2.mediaEncodeExtension == null) {
            stunInfo2.mediaEncodeExtension = new ByteArray(500);
        }
        synchronized (this) {
            AppLog.logger.debug("STUNProvider.stunInfo = stunInfo : loadLastStunInfoFromFile()");
            stunInfo = stunInfo2;
            sipProvider.dialerService.setOperatorName(stunInfo2.operatorName.toString());
            sipProvider.dialerService.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");
        }
        if (getStunInfo2().imposeSimCardRestriction && !sipProvider.dialerService.isSimCardAvailable()) {
            AppLog.logger.error("SIM card restriction is enabled for this opcode and got sim card not available in this device.");
            sipProvider.dialerService.handleSimRestriction();
        }
    }

    public final void loadStunInfoForNetwork(int networkType) {
        AppLog.logger.debug("loadLastStunInfoFromFile() for network:  %s", networkType);
        StunInfo stunInfo2;
        try {
            String fileName = "STUN_INFO_" + sipProvider.dialerService.getUserName() + (networkType == 0 ? "" : "_" + networkType);
            File file = new File(sipProvider.dialerService.getFilesDir(), fileName);
            if (file.exists() && file.length() < 1048576L) {
                // Closed also when reading fails.
                try (InputStream fileInput = sipProvider.dialerService.openFileInput(fileName);
                     ObjectInputStream objectInputStream = new ObjectInputStream(fileInput)) {
                    stunInfo2 = (StunInfo) objectInputStream.readObject();
                }
            } else {
                if (file.exists()) {
                    file.delete();
                }
                loadStunInfoFromFile();
                stunInfo2 = null;
            }
        } catch (Throwable e) {
            AppLog.logger.error("loadLastStunInfoFromFile() no file found for:  %s", networkType);
            loadStunInfoFromFile();
            return;
        }
        if (stunInfo2 != null) {
            AppLog.logger.debug("loadLastStunInfoFromFile() for network: " + networkType + " Processing data .... ");
            if (sipProvider.isValidSigning(sipProvider.dialerService) == 0) {
                stunInfo2.operatorName.reset();
                stunInfo2.operatorName.append("BAD DIALER");
                stunInfo2.operatorWebsite.clear();
                stunInfo2.operatorWebsite.add("Please contact with www.dialer-vendor.example");
                stunInfo2.SWITCH_PORT = 0;
                stunInfo2.switchIPInt = 16777216;
                stunInfo2.SWITCH_IP.reset();
                stunInfo2.SWITCH_IP.append(1).append((char) 46);
                stunInfo2.SWITCH_IP.append(0).append((char) 46);
                stunInfo2.SWITCH_IP.append(0).append((char) 46);
                stunInfo2.SWITCH_IP.append(0);
                SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.switchIPInt), stunInfo2.SWITCH_PORT);
                int headerSize = (DialerUtils.randomInt() + 1) & 255;
                stunInfo2.HEADER = new ByteArray(headerSize);
                stunInfo2.RTP_HEADER = new ByteArray(headerSize);
                for (int index = 0; index < headerSize; index++) {
                    stunInfo2.HEADER.appendByte(DialerUtils.randomInt());
                    stunInfo2.RTP_HEADER.appendByte(DialerUtils.randomInt());
                }
                stunInfo2.keys = new ByteArray(5);
                stunInfo2.keys.append("09877");
            }
            if (stunInfo2.switchIPInt != 0) {
                SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.switchIPInt), stunInfo2.SWITCH_PORT);
            } else if (stunInfo2.outboundServerIP != 0) {
                SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.outboundServerIP), stunInfo2.outboundServerPort);
            }
            if (stunInfo2.advancedEncodingLevel == 0) {
                if (stunInfo2.protocolAddresses == null || stunInfo2.protocolAddresses.size() <= 0 || stunInfo2.getCurrentSignalingProtocol().getAddressList().size() <= 0) {
                    if (stunInfo2.useXorEncoding) {
                        int port = n2_2.b(20, stunInfo2.SWITCH_PORT + 2);
                        SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), port);
                    }
                } else if (!ProtocolInfo.shouldUseRandomPort(stunInfo2) || !stunInfo2.useXorEncoding) {
                    SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0));
                } else {
                    SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0), n2_2.b(20, 2));
                }
            } else if (stunInfo2.protocolAddresses == null || stunInfo2.protocolAddresses.size() <= 0 || stunInfo2.getCurrentSignalingProtocol().getAddressList().size() <= 0) {
                int port = n2_2.b(10, stunInfo2.SWITCH_PORT + 22);
                SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), port);
            } else if (!ProtocolInfo.shouldUseRandomPort(stunInfo2)) {
                SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0));
            } else {
                SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0), n2_2.b(10, 22));
            }
            SIPProvider.smsServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.smsServerIP), stunInfo2.smsServerPort);
            SIPProvider.rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.rateServerIP), stunInfo2.rateServerPort);
            SIPProvider.topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.mobileTopUpServerIP), stunInfo2.mobileTopUpServerPort);
            SIPProvider.balanceServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.balanceServerIP), stunInfo2.balanceServerPort);
            if (!stunInfo2.isAutoSignupIpInvalid()) {
                SIPProvider.signupServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.signupInt), stunInfo2.AUTOSIGNUP_PORT);
            }
            restarting = false;
            if (!stunInfo2.isSwitchIpIntAndPortInvalid()) {
                synchronized (waitLock) {
                    ByteUtils.stunLoaded = true;
                    waitLock.notify();
                }
            }
        } else {
            stunInfo2 = getStunInfo2();
        }
        stunInfo2.VOIP = true;
        stunInfo2.IM = false;
        stunInfo2.VIDEO = false;
        stunInfo2.FILE_TRANSFER = false;
        if (stunInfo2.mediaEncodeExtension == null) {
            stunInfo2.mediaEncodeExtension = new ByteArray(500);
        }
        synchronized (this) {
            AppLog.logger.debug("STUNProvider.stunInfo = stunInfo : loadLastStunInfoFromFile(" + networkType + ")");
            stunInfo = stunInfo2;
            sipProvider.dialerService.setOperatorName(stunInfo2.operatorName.toString());
            sipProvider.dialerService.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");
        }
        if (DialerService.customizationId == 106 || n2_2.t("110")) {
            new Thread(new DomainUpdateTask(false)).start();
        }
        if (getStunInfo2().imposeSimCardRestriction && !sipProvider.dialerService.isSimCardAvailable()) {
            AppLog.logger.error("SIM card restriction is enabled for this opcode and got sim card not available in this device.");
            sipProvider.dialerService.handleSimRestriction();
        }
    }

    public final void loadStunServers() {
        synchronized (stunServerList) {
            stunServerList.clear();
            switch (DialerService.dialerType) {
                case LITE_PLATINUM:
                    stunServerList.add(new StunServer("203.0.113.7", 2254));
                    stunServerList.add(new StunServer("203.0.113.8", 251));
                    stunServerList.add(new StunServer("203.0.113.9", 53));
                    stunServerList.add(new StunServer("203.0.113.10", 12482));
                    stunServerList.add(new StunServer("203.0.113.11", 52987));
                    break;
                case LITE_GOLD:
                    stunServerList.add(new StunServer("203.0.113.1", 62));
                    stunServerList.add(new StunServer("203.0.113.2", 57));
                    stunServerList.add(new StunServer("203.0.113.3", 58));
                    stunServerList.add(new StunServer("203.0.113.4", 72));
                    stunServerList.add(new StunServer("203.0.113.5", 69));
                    stunServerList.add(new StunServer("203.0.113.6", 75));
                    break;
                case SILVER_GOLD:
                    stunServerList.add(new StunServer("203.0.113.33", 37));
                    stunServerList.add(new StunServer("203.0.113.34", 63));
                    stunServerList.add(new StunServer("203.0.113.30", 35));
                    stunServerList.add(new StunServer("203.0.113.35", 5000));
                    break;
                case EXPRESS_GOLD:
                    stunServerList.add(new StunServer("203.0.113.26", 75));
                    stunServerList.add(new StunServer("203.0.113.27", 32154));
                    stunServerList.add(new StunServer("203.0.113.21", 100));
                    stunServerList.add(new StunServer("203.0.113.28", 443));
                    stunServerList.add(new StunServer("203.0.113.8", 251));
                    break;
                case EXPRESS_PLATINUM:
                    stunServerList.add(new StunServer("203.0.113.29", 1056));
                    stunServerList.add(new StunServer("203.0.113.30", 35));
                    stunServerList.add(new StunServer("203.0.113.31", 443));
                    stunServerList.add(new StunServer("203.0.113.32", 27632));
                    break;
                case PLUS_GOLD:
                    stunServerList.add(new StunServer("203.0.113.12", 25141));
                    stunServerList.add(new StunServer("203.0.113.13", 41785));
                    stunServerList.add(new StunServer("203.0.113.14", 189));
                    stunServerList.add(new StunServer("203.0.113.15", 12452));
                    break;
                case PLUS_PLATINUM:
                    stunServerList.add(new StunServer("203.0.113.16", 53));
                    stunServerList.add(new StunServer("203.0.113.17", 50121));
                    stunServerList.add(new StunServer("203.0.113.18", 25));
                    stunServerList.add(new StunServer("203.0.113.19", 45));
                    stunServerList.add(new StunServer("203.0.113.20", 110));
                    stunServerList.add(new StunServer("203.0.113.21", 100));
                    break;
                case TEST:
                    AppLog.logger.info("Load test stun server ip/port");
                    stunServerList.add(new StunServer("203.0.113.22", 85));
                    break;
                case AIRTEL:
                    stunServerList.add(new StunServer("203.0.113.23", 15019));
                    stunServerList.add(new StunServer("203.0.113.24", 15019));
                    stunServerList.add(new StunServer("203.0.113.25", 15019));
                    break;
                default:
                    break;
            }
            ByteArray byteArray = new ByteArray(2000);
            int dnsFileLength = DialerUtils.readFile(sipProvider.dialerService, "DNS_STUN_IP.txt", byteArray.arr);
            if (dnsFileLength > 0) {
                int currentPosition = 0;
                // each entry: length byte, decimal ip digits, two port bytes
                while (currentPosition < dnsFileLength) {
                    int entryIndex = currentPosition + 1;
                    currentPosition = (byteArray.arr[currentPosition] & 255) + entryIndex;
                    if (currentPosition > dnsFileLength) {
                        break;
                    }
                    int ip = 0;
                    for (; entryIndex < currentPosition - 2; entryIndex++) {
                        ip = (ip * 10) + byteArray.arr[entryIndex] - 48;
                    }
                    int port = ((byteArray.arr[entryIndex] & 255) << 8) | (byteArray.arr[entryIndex + 1] & 255);
                    if (ip != 0 && port != 0) {
                        stunServerList.add(new StunServer(DialerUtils.intToIp(ip), Math.abs(port)));
                        if (!addedIps.contains(ip)) {
                            addedIps.add(ip);
                        }
                    }
                }
            }
            byteArray.reset();
            int sdnsFileLength = DialerUtils.readFile(sipProvider.dialerService, "SDNS_STUN_IP.txt", byteArray.arr);
            if (sdnsFileLength > 0) {
                byteArray.length = sdnsFileLength;
                String[] splitStunStringArr = new String(byteArray.getBytes()).split(";");
                for (String stunString : splitStunStringArr) {
                    String[] stunParts = stunString.split(":");
                    try {
                        StunServer server = new StunServer(stunParts[0].trim(), Integer.parseInt(stunParts[1].trim()));
                        if (!stunServerList.contains(server)) {
                            stunServerList.add(server);
                        }
                        AppLog.logger.info("stun address added " + stunParts[0] + " : " + Integer.parseInt(stunParts[1]));
                    } catch (Exception e) {
                        AppLog.logger.info("error :  %s", e.toString());
                    }
                }
            }
            byteArray.reset();
            int savedFileLength = DialerUtils.readFile(sipProvider.dialerService, "SAVED_STUN_IP.txt", byteArray.arr);
            if (savedFileLength > 0) {
                byteArray.length = savedFileLength;
                String[] savedStunIPArray = new String(byteArray.getBytes()).split(";");
                for (String stunValue : savedStunIPArray) {
                    String[] pairArray = stunValue.trim().split(":");
                    try {
                        StunServer server = new StunServer(pairArray[0].trim(), Integer.parseInt(pairArray[1].trim()));
                        if (!stunServerList.contains(server)) {
                            stunServerList.add(server);
                        }
                        AppLog.logger.info("stun address added " + pairArray[0] + " : " + Integer.parseInt(pairArray[1]));
                    } catch (Exception e) {
                        AppLog.logger.logThrowable(e);
                    }
                }
            }
            byteArray.reset();
            int fbFileLength = DialerUtils.readFile(sipProvider.dialerService, "FB_PROV_IP.txt", byteArray.arr);
            if (fbFileLength > 0) {
                for (String fbProvider : new String(byteArray.arr, 0, fbFileLength).trim().split("[\\r\\n]+")) {
                    try {
                        String[] spl = fbProvider.split(Pattern.quote(":"));
                        String ip1 = spl[0].trim();
                        int port2 = Integer.parseInt(spl[1].trim());
                        stunServerList.add(new StunServer(ip1, port2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // keep only the last ten servers
            if (stunServerList.size() > 10) {
                int removeCount = stunServerList.size() - 10;
                ArrayList<StunServer> arrayList = new ArrayList<>(removeCount);
                for (int index = 0; index < removeCount; index++) {
                    arrayList.add(stunServerList.get(index));
                }
                stunServerList.removeAll(arrayList);
            }
            AppLog.logger.info("loadStunServers: loaded addresses:  %s", stunServerList);
        }
    }

    public final void processStunResponse(byte[] receivedData, int length, int requestType, String dnsServer) {
        StunInfo stunInfo2 = new StunInfo();
        int headerLength;
        if (requestType == 2) {
            headerLength = 4;
        } else {
            headerLength = 20;
        }
        for (int index = headerLength; index < length; index++) {
            receivedData[index] = (byte) ((receivedData[index] ^ receivedData[index % headerLength]) & 255);
        }
        boolean isSwitchIPFound = false;
        int packetDataStartIndex = headerLength;
        int nextIndex;
        // walk the attributes: type (2 bytes), length (2 bytes), value
        for (; packetDataStartIndex < length - 4; packetDataStartIndex = nextIndex) {
            int attributeType = ((receivedData[packetDataStartIndex] & 255) << 8) | (receivedData[packetDataStartIndex + 1] & 255);
            int byteLength = ((receivedData[packetDataStartIndex + 2] & 255) << 8) | (receivedData[packetDataStartIndex + 3] & 255);
            int packetDataStartIndex2 = packetDataStartIndex + 4;
            if (byteLength > length - packetDataStartIndex2) {
                break;
            }
            nextIndex = packetDataStartIndex2 + byteLength;
            if (attributeType == 1 && byteLength == 8) {
                // mapped address attribute is not used
            } else if (attributeType == 32769 && byteLength == 8 && stunInfo2.isSwitchIpInvalid()) {
                stunInfo2.SWITCH_PORT = ((receivedData[packetDataStartIndex + 6] & 255) << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                int octet1 = receivedData[packetDataStartIndex + 8] & 255;
                int octet2 = receivedData[packetDataStartIndex + 9] & 255;
                int octet3 = receivedData[packetDataStartIndex + 10] & 255;
                int octet4 = receivedData[packetDataStartIndex + 11] & 255;
                stunInfo2.switchIPInt = ((octet1 << 8 | octet2) << 8 | octet3) << 8 | octet4;
                stunInfo2.SWITCH_IP.reset();
                stunInfo2.SWITCH_IP.append(octet1).append((char) 46);
                stunInfo2.SWITCH_IP.append(octet2).append((char) 46);
                stunInfo2.SWITCH_IP.append(octet3).append((char) 46);
                stunInfo2.SWITCH_IP.append(octet4);
                isSwitchIPFound = true;
            } else if (attributeType == 36928 && byteLength == 6) {
                stunInfo2.moneyTransferPort = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                int octet1 = receivedData[packetDataStartIndex + 6] & 255;
                int octet2 = receivedData[packetDataStartIndex + 7] & 255;
                int octet3 = receivedData[packetDataStartIndex + 8] & 255;
                int octet4 = receivedData[packetDataStartIndex + 9] & 255;
                stunInfo2.moneyTransferIP.reset();
                stunInfo2.moneyTransferIP.append(octet1).append((char) 46);
                stunInfo2.moneyTransferIP.append(octet2).append((char) 46);
                stunInfo2.moneyTransferIP.append(octet3).append((char) 46);
                stunInfo2.moneyTransferIP.append(octet4);
            } else if (attributeType == 32791) {
                stunInfo2.SWITCH_IP.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 34817) {
                stunInfo2.outboundServerPort = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.outboundServerIP = receivedData[packetDataStartIndex + 6] & 255;
                stunInfo2.outboundServerIP = (stunInfo2.outboundServerIP << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                stunInfo2.outboundServerIP = (stunInfo2.outboundServerIP << 8) | (receivedData[packetDataStartIndex + 8] & 255);
                stunInfo2.outboundServerIP = (stunInfo2.outboundServerIP << 8) | (receivedData[packetDataStartIndex + 9] & 255);
            } else if (attributeType == 32770) {
                stunInfo2.IVR = true;
                stunInfo2.IVR_EXTENSION.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 36914) {
                stunInfo2.VOICE_MAIL_EXTENSION.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 33282) {
                stunInfo2.SUPPORT_EXTENSION.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 32771) {
                stunInfo2.operatorName.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
                if (sipProvider.isValidSigning(sipProvider.getDialerService()) == 0) {
                    stunInfo2.operatorName.copy(new ByteArray("BAD DIALER"));
                }
            } else if (attributeType == 32772) {
                ByteArray byteArray = new ByteArray(300);
                byteArray.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
                stunInfo2.operatorWebsite.add(byteArray.toString());
                if (sipProvider.isValidSigning(sipProvider.getDialerService()) == 0) {
                    stunInfo2.operatorWebsite.clear();
                    byteArray.copy(new ByteArray("Please contact with www.dialer-vendor.example"));
                    stunInfo2.operatorWebsite.add(byteArray.toString());
                }
            } else if (attributeType == 36868) {
                ByteArray byteArray2 = new ByteArray(300);
                byteArray2.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
                for (String s : byteArray2.toString().split("\\r?\\n")) {
                    if (s.length() != 0) {
                        stunInfo2.operatorWebsite.add(s);
                    }
                }
            } else if (attributeType == 32773 && byteLength == 8) {
                stunInfo2.smsServerPort = ((receivedData[packetDataStartIndex + 6] & 255) << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                stunInfo2.smsServerIP = receivedData[packetDataStartIndex + 8] & 255;
                stunInfo2.smsServerIP = (stunInfo2.smsServerIP << 8) | (receivedData[packetDataStartIndex + 9] & 255);
                stunInfo2.smsServerIP = (stunInfo2.smsServerIP << 8) | (receivedData[packetDataStartIndex + 10] & 255);
                stunInfo2.smsServerIP = (stunInfo2.smsServerIP << 8) | (receivedData[packetDataStartIndex + 11] & 255);
                if (stunInfo2.smsServerPort != 0) {
                    stunInfo2.SMS = true;
                    SIPProvider.smsServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.smsServerIP), stunInfo2.smsServerPort);
                    AppLog.debug("processStunResponse attributeType == SMS_SERVER_PORT_IP:  %s", SIPProvider.smsServerAddress);
                }
            } else if (attributeType == 28673) {
                stunInfo2.mobileTopUpServerPort = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.mobileTopUpServerIP = receivedData[packetDataStartIndex + 6] & 255;
                stunInfo2.mobileTopUpServerIP = (stunInfo2.mobileTopUpServerIP << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                stunInfo2.mobileTopUpServerIP = (stunInfo2.mobileTopUpServerIP << 8) | (receivedData[packetDataStartIndex + 8] & 255);
                stunInfo2.mobileTopUpServerIP = (stunInfo2.mobileTopUpServerIP << 8) | (receivedData[packetDataStartIndex + 9] & 255);
                if (stunInfo2.mobileTopUpServerPort != 0) {
                    stunInfo2.TOPUP = true;
                    SIPProvider.topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.mobileTopUpServerIP), stunInfo2.mobileTopUpServerPort);
                }
            } else if (attributeType == 32774 && byteLength == 2) {
                stunInfo2.audioSetting = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255));
            } else if (attributeType == 32790 && byteLength == 2) {
                stunInfo2.OUTGOING_FRAME_PER_PACKET = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                if (stunInfo2.OUTGOING_FRAME_PER_PACKET < 1) {
                    stunInfo2.OUTGOING_FRAME_PER_PACKET = 1;
                }
            } else if (attributeType == 33046 && byteLength == 2) {
                stunInfo2.randomOutgoingPacket = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 33302 && byteLength == 2) {
                stunInfo2.duplicateOutgoingPacket = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 32786 && byteLength == 2) {
                stunInfo2.allowIncomingCall = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 32787 && byteLength == 8) {
                stunInfo2.balanceServerPort = ((receivedData[packetDataStartIndex + 6] & 255) << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                stunInfo2.balanceServerIP = receivedData[packetDataStartIndex + 8] & 255;
                stunInfo2.balanceServerIP = (stunInfo2.balanceServerIP << 8) | (receivedData[packetDataStartIndex + 9] & 255);
                stunInfo2.balanceServerIP = (stunInfo2.balanceServerIP << 8) | (receivedData[packetDataStartIndex + 10] & 255);
                stunInfo2.balanceServerIP = (stunInfo2.balanceServerIP << 8) | (receivedData[packetDataStartIndex + 11] & 255);
                SIPProvider.balanceServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.balanceServerIP), stunInfo2.balanceServerPort);
            } else if (attributeType == 32785 && byteLength >= 2) {
                stunInfo2.byteSaver = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.HEADER = new ByteArray("GET / HTTP/1.1\r\n");
            } else if (attributeType == 32793) {
                stunInfo2.HEADER = new ByteArray(byteLength);
                stunInfo2.HEADER.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 32800) {
                stunInfo2.FOOTER = new ByteArray(byteLength);
                stunInfo2.FOOTER.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 32801) {
                stunInfo2.RTP_HEADER = new ByteArray(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 32789 && byteLength == 2) {
                stunInfo2.allowIMEISend = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 28696) {
                ByteArray byteArray3 = new ByteArray(500);
                byteArray3.append(receivedData, packetDataStartIndex2, byteLength);
                if (!byteArray3.toString().endsWith(";")) {
                    byteArray3.append(";");
                }
                DialerUtils.writeFile(sipProvider.dialerService, "SAVED_STUN_IP.txt", byteArray3.arr, byteArray3.offset, byteArray3.length);
            } else if (attributeType == 32802 && byteLength == 2) {
                stunInfo2.useTCPforRTP = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 32803 && byteLength == 2) {
                stunInfo2.jitterBufferLength = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 32804 && byteLength == 2) {
                stunInfo2.useTCPforSignaling = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 32805 && byteLength <= 20) {
                stunInfo2.keys = new ByteArray(byteLength);
                stunInfo2.keys.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 32806) {
                stunInfo2.useXorEncoding = true;
            } else if (attributeType == 36900 && byteLength >= 2) {
                stunInfo2.useXorRTP = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36901 && byteLength >= 2) {
                stunInfo2.useOneByteSequence = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36902 && byteLength >= 2) {
                stunInfo2.sendDummyBigFrame = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36918 && byteLength >= 2) {
                stunInfo2.enableSocialBypass = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36919 && byteLength >= 2) {
                stunInfo2.socialPacketSendingLimit = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36920 && byteLength >= 2) {
                stunInfo2.socialMediaSocketCount = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36869) {
                stunInfo2.CALLTHROUGH = true;
            } else if (attributeType == 36870) {
                stunInfo2.IM = true;
                stunInfo2.VIDEO = true;
                stunInfo2.FILE_TRANSFER = true;
            } else if (attributeType == 36871) {
                stunInfo2.VIDEO = true;
            } else if (attributeType == 36872 && byteLength == 6) {
                stunInfo2.AUTO_PROVISION = true;
                stunInfo2.AUTOSIGNUP_PORT = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                int octet1 = receivedData[packetDataStartIndex + 6] & 255;
                int octet2 = receivedData[packetDataStartIndex + 7] & 255;
                int octet3 = receivedData[packetDataStartIndex + 8] & 255;
                int octet4 = receivedData[packetDataStartIndex + 9] & 255;
                stunInfo2.signupInt = ((octet1 << 8 | octet2) << 8 | octet3) << 8 | octet4;
                stunInfo2.AUTOSIGNUP_IP.reset();
                stunInfo2.AUTOSIGNUP_IP.append(octet1).append((char) 46);
                stunInfo2.AUTOSIGNUP_IP.append(octet2).append((char) 46);
                stunInfo2.AUTOSIGNUP_IP.append(octet3).append((char) 46);
                stunInfo2.AUTOSIGNUP_IP.append(octet4);
            } else if (attributeType == 36873 && byteLength == 6) {
                stunInfo2.rateServerPort = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.rateServerIP = receivedData[packetDataStartIndex + 6] & 255;
                stunInfo2.rateServerIP = (stunInfo2.rateServerIP << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                stunInfo2.rateServerIP = (stunInfo2.rateServerIP << 8) | (receivedData[packetDataStartIndex + 8] & 255);
                stunInfo2.rateServerIP = (stunInfo2.rateServerIP << 8) | (receivedData[packetDataStartIndex + 9] & 255);
                if (stunInfo2.rateServerPort != 0) {
                    stunInfo2.RATE = true;
                    SIPProvider.rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.rateServerIP), stunInfo2.rateServerPort);
                    AppLog.debug("processStunResponse attributeType == RATE_SERVER_PORT_IP:  %s", SIPProvider.rateServerAddress);
                }
            } else if (attributeType == 36883) {
                String[] split = new ByteArray(receivedData, packetDataStartIndex2, byteLength).toString().split(";", -1);
                if (!stunInfo2.accessNumbers.contains(split[0])) {
                    stunInfo2.accessNumbers.add(split[0]);
                    if (split.length == 4) {
                        split[1] = split[1] + " (" + split[2] + ")";
                        if (split[3].equals("1")) {
                            stunInfo2.defaultAccessNumber.append(split[0]);
                            if (sipProvider.dialerService.preferences.getString("access", "").length() == 0) {
                                sipProvider.dialerService.preferences.edit().putString("access", stunInfo2.defaultAccessNumber.toString()).commit();
                            }
                        }
                    } else if (split.length == 3 && split[2].equals("1")) {
                        stunInfo2.defaultAccessNumber.reset();
                        stunInfo2.defaultAccessNumber.append(split[0]);
                        if (sipProvider.dialerService.preferences.getString("access", "").length() == 0) {
                            sipProvider.dialerService.preferences.edit().putString("access", stunInfo2.defaultAccessNumber.toString()).commit();
                        }
                    }
                    stunInfo2.country.add(split[1]);
                }
            } else if (attributeType == 36884) {
                String[] split = new ByteArray(receivedData, packetDataStartIndex2, byteLength).toString().split(";", -1);
                if (!stunInfo2.languageId.contains(split[0])) {
                    stunInfo2.languageId.add(split[0]);
                    stunInfo2.language.add(split[1]);
                    if (split[2].equals("1")) {
                        stunInfo2.defaultLanguage = new ByteArray(split[0]);
                    }
                }
            } else if (attributeType == 36897) {
                String advertisement = new ByteArray(receivedData, packetDataStartIndex2, byteLength).toString();
                if (!stunInfo2.advertisementTexts.contains(advertisement)) {
                    stunInfo2.advertisementTexts.add(advertisement);
                }
            } else if (attributeType == 36885) {
                stunInfo2.DID_HAS_HASH_AFTER_LANGUAGE = true;
            } else if (attributeType == 36889) {
                stunInfo2.DID_HAS_HASH_AFTER_DIALED = true;
            } else if (attributeType == 36887) {
                stunInfo2.DID_HAS_HASH_AFTER_PIN = true;
            } else if (attributeType == 36888) {
                stunInfo2.DID_HAS_HASH_AFTER_PASS = true;
            } else if (attributeType == 36886 && byteLength >= 1) {
                stunInfo2.DID_AUTHENTICATION_TYPE = receivedData[packetDataStartIndex2];
            } else if (attributeType == 36896 && byteLength == 2) {
                stunInfo2.DID_DTMF_DELAY = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36898 && byteLength == 2) {
                stunInfo2.ADVERTISEMENT_DELAY = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
            } else if (attributeType == 36899) {
                stunInfo2.autoUpdateUrl.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36881) {
                stunInfo2.dialerVersion.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36905) {
                stunInfo2.profilePictureBaseUrl.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36903 && byteLength == 2) {
                stunInfo2.orgVoiceGain = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse player gain from stun  %s", stunInfo2.orgVoiceGain);
            } else if (attributeType == 36904 && byteLength == 2) {
                stunInfo2.terVoiceGain = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse mic gain from stun  %s", stunInfo2.terVoiceGain);
            } else if (attributeType == 36921 && byteLength == 2) {
                int value = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == ENABLE_CREDIT_CARD_PAYMENT  %s", value);
            } else if (attributeType == 36917) {
                ByteArray byteArray4 = new ByteArray(100);
                byteArray4.append(receivedData, packetDataStartIndex2, byteLength);
                String[] split2 = byteArray4.toString().split(";");
                stunInfo2.signupNumbers.clear();
                stunInfo2.signupNumbers.addAll(Arrays.asList(split2));
            } else if (attributeType == 36937) {
                stunInfo2.autoSignupSMSContent.reset();
                stunInfo2.autoSignupSMSContent.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36930) {
                stunInfo2.billingUrl.reset();
                stunInfo2.billingUrl.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36931 && byteLength == 2) {
                boolean mandatoryUpdate = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
                stunInfo2.mandatoryAutoUpdate = mandatoryUpdate;
                AppLog.debug("processStunResponse : stunInfo.mandatoryAutoUpdate  %s", mandatoryUpdate);
            } else if (attributeType == 36934) {
                stunInfo2.mandatoryUpdateReason.reset();
                stunInfo2.mandatoryUpdateReason.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36944) {
                // attribute is ignored
            } else if (attributeType == 36935 && byteLength == 2) {
                stunInfo2.e2eSupport = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == E2E_SUPPORT  %s", stunInfo2.e2eSupport);
            } else if (attributeType == 36945 && byteLength == 2) {
                stunInfo2.useFixedPortMedia = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == USE_FIXED_PORT_MEDIA useFixedPortMedia:  %s", stunInfo2.useFixedPortMedia);
            } else if (attributeType == 36946 && byteLength == 2) {
                stunInfo2.dialerMinRandomLength = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == DIALER_MIN_RANDOM_LEN  %s", stunInfo2.dialerMinRandomLength);
            } else if (attributeType == 36947 && byteLength == 2) {
                stunInfo2.dialerMaxRandomLength = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == DIALER_MAX_RAND_LEN  %s", stunInfo2.dialerMaxRandomLength);
            } else if (attributeType == 36948 && byteLength == 2) {
                stunInfo2.serverMinRandomLength = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == SERVER_MIN_RAND_LEN  %s", stunInfo2.serverMinRandomLength);
            } else if (attributeType == 36949 && byteLength == 2) {
                stunInfo2.serverMaxRandomLength = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse attibuteType == SERVER_MAX_RAND_LEN  %s", stunInfo2.serverMaxRandomLength);
            } else if (attributeType == 36950 && byteLength > 0) {
                ByteArray byteArray5 = new ByteArray(50);
                byteArray5.append(receivedData, packetDataStartIndex2, byteLength);
                try {
                    if (byteArray5.toString().contains(":")) {
                        String[] split3 = byteArray5.toString().split(":");
                        if (split3 != null && split3.length > 0) {
                            stunInfo2.maxNumberOfTLSConnection = Integer.parseInt(split3[0]);
                        }
                        if (split3 != null && split3.length > 1) {
                            stunInfo2.maxNumberOfTCPConnection = Integer.parseInt(split3[1]);
                        }
                    } else if (TextUtils.isDigitsOnly(byteArray5.toString())) {
                        stunInfo2.maxNumberOfTLSConnection = Integer.parseInt(byteArray5.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (attributeType == 36951 && byteLength > 0) {
                stunInfo2.dialerProtocolSequenceMediaResp.reset();
                stunInfo2.dialerProtocolSequenceMediaResp.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36952 && byteLength > 0) {
                stunInfo2.dialerProtocolSequenceSignalingResp.reset();
                stunInfo2.dialerProtocolSequenceSignalingResp.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36953) {
                stunInfo2.mediaEncodeExtension.reset();
                stunInfo2.mediaEncodeExtension.append(receivedData, packetDataStartIndex2, byteLength);
            } else if (attributeType == 36960 && byteLength == 2) {
                stunInfo2.tcpBase64Port = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse stunInfo.tcpBase64Port :  %s", stunInfo2.tcpBase64Port);
            } else if (attributeType == 36977 && byteLength > 0) {
                ByteArray byteArray6 = new ByteArray();
                byteArray6.append(receivedData, packetDataStartIndex2, byteLength);
                stunInfo2.PROTOCOL_LIST.copy(byteArray6);
                AppLog.debug("processStunResponse : stunInfo.PROTOCOL_LIST  %s", byteArray6);
                try {
                    if (stunInfo2.protocolAddresses == null) {
                        stunInfo2.protocolAddresses = new ArrayList<>();
                    }
                    stunInfo2.protocolAddresses.clear();
                    String[] split = byteArray6.toString().split(";");
                    for (String entry : split) {
                        stunInfo2.protocolAddresses.add(new ProtocolInfo(entry));
                        AppLog.debug("processStunResponse : added to the protocolAddresses:  %s", entry);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else if (attributeType == 36980 && byteLength > 0) {
                ByteArray byteArray7 = new ByteArray();
                byteArray7.append(receivedData, packetDataStartIndex2, byteLength);
                AppLog.debug("processStunResponse : stunInfo.SIGNALLING_REPLY_SENDING_ADDRESS  %s", byteArray7);
                try {
                    if (stunInfo2.signallingReplySendingAddress == null) {
                        stunInfo2.signallingReplySendingAddress = new ArrayList<>();
                    }
                    stunInfo2.signallingReplySendingAddress.clear();
                    for (String address : byteArray7.toString().split(";")) {
                        try {
                            String[] split4 = address.split(":");
                            if (split4.length > 1) {
                                int port = Integer.parseInt(split4[1]);
                                stunInfo2.signallingReplySendingAddress.add(new InetSocketAddress(split4[0], port));
                            }
                        } catch (Exception e3) {
                            AppLog.logger.logThrowableMessage(e3, "SIGNALLING_REPLY_SENDING_ADDRESS bsips");
                        }
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            } else if (attributeType == 36978 && byteLength == 2) {
                stunInfo2.signallingPacketSendingLimit = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse stunInfo.signallingPacketSendingLimit :  %s", stunInfo2.signallingPacketSendingLimit);
            } else if (attributeType == 36979 && byteLength == 2) {
                stunInfo2.networkType = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse stunInfo.networkType :  %s", stunInfo2.networkType);
            } else if (attributeType == 32822 && byteLength == 2) {
                stunInfo2.INCOMING_FRAME_PER_PACKET = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse stunInfo.INCOMING_FRAME_PER_PACKET :  %s", stunInfo2.INCOMING_FRAME_PER_PACKET);
            } else if (attributeType == 36981 && byteLength == 2) {
                stunInfo2.rtmpPort = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse stunInfo.rtmpPort :  %s", stunInfo2.rtmpPort);
            } else if (attributeType == 36982 && byteLength >= 2) {
                stunInfo2.isVoucherEnabled = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 36983 && byteLength >= 2) {
                stunInfo2.isVoucherPassRequired = (byte) (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) != 0;
            } else if (attributeType == 36993) {
                ByteArray byteArray8 = new ByteArray();
                byteArray8.append(receivedData, packetDataStartIndex2, byteLength);
                try {
                    if (stunInfo2.duSignallingDomain == null) {
                        stunInfo2.duSignallingDomain = new ArrayList<>();
                    }
                    stunInfo2.duSignallingDomain.clear();
                    String[] split5 = byteArray8.toString().split(";");
                    Collections.addAll(stunInfo2.duSignallingDomain, split5);
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                try {
                    if (stunInfo2.sdnsSignalingDomain == null) {
                        stunInfo2.sdnsSignalingDomain = new ArrayList<>();
                    }
                    stunInfo2.sdnsSignalingDomain.clear();
                    String[] split6 = byteArray8.toString().split(";");
                    Collections.addAll(stunInfo2.sdnsSignalingDomain, split6);
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
            } else if (attributeType == 36994) {
                ByteArray byteArray9 = new ByteArray();
                byteArray9.append(receivedData, packetDataStartIndex2, byteLength);
                try {
                    if (stunInfo2.duMediaDomain == null) {
                        stunInfo2.duMediaDomain = new ArrayList<>();
                    }
                    stunInfo2.duMediaDomain.clear();
                    String[] split7 = byteArray9.toString().split(";");
                    Collections.addAll(stunInfo2.duMediaDomain, split7);
                } catch (Exception e7) {
                    e7.printStackTrace();
                }
            } else if (attributeType == 36995) {
                stunInfo2.duStunErrorMessage.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
            } else if (attributeType == 32824 && byteLength == 2) {
                stunInfo2.advancedEncodingLevel = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                AppLog.debug("processStunResponse stunInfo.advancedEncodingLevel :  %s", stunInfo2.advancedEncodingLevel);
            } else if (attributeType == 32836) {
                ByteArray byteArray10 = new ByteArray();
                byteArray10.append(receivedData, packetDataStartIndex2, byteLength);
                AppLog.debug("processStunResponse : stunInfo.SIGNALING_DNS_INFO  %s", byteArray10);
                if (stunInfo2.sdnsMotherDomain == null) {
                    stunInfo2.sdnsMotherDomain = new ArrayList<>();
                }
                if (stunInfo2.sdnsSignalingDomain == null) {
                    stunInfo2.sdnsSignalingDomain = new ArrayList<>();
                }
                String[] domains = byteArray10.toString().split(";");
                if (domains.length >= 2) {
                    stunInfo2.sdnsMotherDomain.add(domains[0]);
                    stunInfo2.sdnsSignalingDomain.add(domains[1]);
                    AppLog.debug("SDNS Mother Domain: " + stunInfo2.sdnsMotherDomain + " Signaling Domain: " + stunInfo2.sdnsSignalingDomain);
                }
            } else if (attributeType == 32825 && byteLength == 2) {
                int value = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.enableCustomization = value == 1;
                AppLog.debug("processStunResponse attributeType == ENABLE_CUSTOMIZATION value:  %s", value);
            } else if (attributeType == 32832) {
                stunInfo2.imageDownloadURL = new String(receivedData, packetDataStartIndex2, byteLength);
                AppLog.debug("processStunResponse attributeType == IMAGE_DOWNLOAD_LINK value:  %s", stunInfo2.imageDownloadURL);
            } else if (attributeType == 32833 && byteLength == 4) {
                stunInfo2.imageChecksum = receivedData[packetDataStartIndex2] & 255;
                stunInfo2.imageChecksum = (stunInfo2.imageChecksum << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.imageChecksum = (stunInfo2.imageChecksum << 8) | (receivedData[packetDataStartIndex + 6] & 255);
                stunInfo2.imageChecksum = (stunInfo2.imageChecksum << 8) | (receivedData[packetDataStartIndex + 7] & 255);
                AppLog.debug("processStunResponse attributeType == IMAGE_CHECKSUM value:  %s", stunInfo2.imageChecksum);
            } else if (attributeType == 36936) {
                try {
                    stunInfo2.splashDuration = (((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255)) * 1000;
                    AppLog.debug("processStunResponse stunInfo.splashDuration :  %s", stunInfo2.splashDuration);
                } catch (Exception e8) {
                    e8.printStackTrace();
                }
            } else if (attributeType == 32848) {
                stunInfo2.enableAdMobAd = true;
            } else if (attributeType == 32850) {
                try {
                    if (stunInfo2.verificationServerInfo == null) {
                        stunInfo2.verificationServerInfo = new StunInfo.VerificationServerAddress();
                    }
                    String serverInfo = new ByteArray(receivedData, packetDataStartIndex2, byteLength).toString();
                    stunInfo2.verificationServerInfo.serverUrl = serverInfo.split(";")[0];
                    stunInfo2.verificationServerInfo.apiKey = serverInfo.split(";")[1];
                } catch (Exception e9) {
                    AppLog.logger.logThrowableMessage(e9, "Exception: ");
                }
            } else if (attributeType == 32852) {
                if (stunInfo2.verificationMethods == null) {
                    stunInfo2.verificationMethods = new ArrayList<>();
                }
                ByteArray byteArray11 = new ByteArray(byteLength);
                byteArray11.copy(new ByteArray(receivedData, packetDataStartIndex2, byteLength));
                try {
                    for (String method : Arrays.asList(byteArray11.toString().split(";"))) {
                        String[] split8 = method.split(":");
                        StunInfo.NumberVerificationMethods numberVerificationMethods = new StunInfo.NumberVerificationMethods();
                        if (split8.length > 0) {
                            numberVerificationMethods.methodName = split8[0];
                        }
                        if (split8.length > 1) {
                            numberVerificationMethods.numberOrBot = split8[1];
                        }
                        stunInfo2.verificationMethods.add(numberVerificationMethods);
                    }
                } catch (Exception e10) {
                    AppLog.logger.logThrowableMessage(e10, "Exception: ");
                }
            } else if (attributeType == 37000 && byteLength == 2) {
                int value = ((receivedData[packetDataStartIndex2] & 255) << 8) | (receivedData[packetDataStartIndex + 5] & 255);
                stunInfo2.imposeSimCardRestriction = value == 1;
                AppLog.debug("processStunResponse attributeType == IMPOSE_SIM_CARD_RESTRICTIONS value:  %s", value);
            } else if (attributeType == 37001) {
                try {
                    if (stunInfo2.restrictedCountryErrorMsg == null) {
                        stunInfo2.restrictedCountryErrorMsg = new ByteArray(500);
                    }
                    stunInfo2.restrictedCountryErrorMsg.reset();
                    stunInfo2.restrictedCountryErrorMsg.append(receivedData, packetDataStartIndex2, byteLength);
                } catch (Exception e11) {
                    AppLog.logException(e11);
                }
            }
        }
        if (!isSwitchIPFound) {
            return;
        }
        stunInfo2.IM = false;
        stunInfo2.VIDEO = false;
        stunInfo2.FILE_TRANSFER = false;
        if (sipProvider.isValidSigning(sipProvider.dialerService) == 0) {
            stunInfo2 = new StunInfo();
            stunInfo2.operatorName.append("BAD DIALER");
            stunInfo2.operatorWebsite.clear();
            stunInfo2.operatorWebsite.add("Please contact with www.dialer-vendor.example");
            stunInfo2.SWITCH_PORT = 0;
            stunInfo2.switchIPInt = 16777216;
            stunInfo2.SWITCH_IP.reset();
            stunInfo2.SWITCH_IP.append(1).append((char) 46);
            stunInfo2.SWITCH_IP.append(0).append((char) 46);
            stunInfo2.SWITCH_IP.append(0).append((char) 46);
            stunInfo2.SWITCH_IP.append(0);
        }
        if (stunInfo2.SWITCH_PORT == 0 && stunInfo2.switchIPInt == 0 || !stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
            if (!stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
                DialerService dialerService = sipProvider.getDialerService();
                String stunInfoMessage = stunInfo2.restrictedCountryErrorMsg.toString();
                dialerService.handler.postDelayed(new ActionTask(7, dialerService, stunInfoMessage), 1000L);
                saveStunInfoToFile(DialerConfig.getNetworkType(DialerService.customizationId), stunInfo2);
                synchronized (this) {
                    AppLog.info("STUNProvider.stunInfo = stunInfo: processStunResponse()");
                    stunInfo = stunInfo2;
                }
            }
            if (dnsServer == null || !dnsServer.contains("SecureDNS") || !stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
                sipProvider.dialerService.updateStatus("");
                sipProvider.dialerService.setOperatorName(stunInfo2.operatorName.toString());
                sipProvider.dialerService.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");
                if (!stunInfo2.restrictedCountryErrorMsg.isEmpty()) {
                    DialerService dialerService = sipProvider.dialerService;
                    dialerService.showStatus(dialerService.getStatusMessage(29));
                } else {
                    DialerService dialerService = sipProvider.dialerService;
                    dialerService.showStatus(dialerService.getStatusMessage(5));
                }
                sipProvider.setConnected(false);
                sipProvider.stopRegistration();
                blocked = true;
            }
            return;
        }
        if (!stunInfo2.isAutoSignupIpInvalid()) {
            SIPProvider.signupServerAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo2.signupInt), stunInfo2.AUTOSIGNUP_PORT);
        }
        if (!stunInfo2.isSwitchIpInvalid()) {
            switchValid = true;
            saveStunInfoToFile(stunInfo2.networkType, stunInfo2);
            if (stunInfo2.networkType == DialerConfig.getNetworkType(DialerService.customizationId)) {
                sipProvider.getDialerService().onStunReceived();
                synchronized (this) {
                    AppLog.info("STUNProvider.stunInfo = stunInfo: processStunResponse()");
                    stunInfo = stunInfo2;
                }
                if (DialerService.customizationId == 106) {
                    new Thread(new DomainUpdateTask(3)).start();
                }
                sipProvider.getDialerService().setOperatorName(stunInfo2.operatorName.toString());
                sipProvider.getDialerService().sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");

                if (stunInfo.switchIPInt != 0) {
                    SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
                } else if (stunInfo.outboundServerIP != 0) {
                    SIPProvider.switchAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
                }

                if (stunInfo2.advancedEncodingLevel == 0) {
                    if (stunInfo2.protocolAddresses == null || stunInfo2.protocolAddresses.size() <= 0 || stunInfo2.getCurrentSignalingProtocol().getAddressList().size() <= 0) {
                        if (stunInfo.useXorEncoding) {
                            int port = n2_2.b(20, stunInfo.SWITCH_PORT + 2);
                            SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), port);
                        }
                    } else {
                        if (ProtocolInfo.shouldUseRandomPort(stunInfo2) && stunInfo2.useXorEncoding) {
                            SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0), n2_2.b(20, 2));
                        } else {
                            SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0));
                        }
                    }
                } else {
                    if (stunInfo2.protocolAddresses == null || stunInfo2.protocolAddresses.size() <= 0 || stunInfo2.getCurrentSignalingProtocol().getAddressList().size() <= 0) {
                        int port = n2_2.b(10, stunInfo2.SWITCH_PORT + 22);
                        SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), port);
                    } else {
                        if (ProtocolInfo.shouldUseRandomPort(stunInfo2)) {
                            SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0), n2_2.b(10, 22));
                        } else {
                            SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo2.getCurrentSignalingProtocol().getAddressList().get(0));
                        }
                    }
                }
                restarting = false;
                synchronized (waitLock) {
                    waitLock.notify();
                    ByteUtils.onStunLoaded();
                }
                BankList.getInstance(sipProvider.context).update(getStunInfo2());
                g1.LocalBroadcastManager.getInstance(sipProvider.context).sendBroadcast(new Intent("download_images"));
                if (getStunInfo2().imposeSimCardRestriction && !sipProvider.getDialerService().isSimCardAvailable()) {
                    AppLog.error("SIM card restriction is enabled for this opcode and got sim card not available in this device.");
                    sipProvider.getDialerService().handleSimRestriction();
                    return;
                }
            }
            pendingNetworkTypes = removeValue(pendingNetworkTypes, stunInfo2.networkType);
        }
    }

    public final void saveStunInfoToFile(int networkType, StunInfo param) {
        SIPProvider provider = sipProvider;
        AppLog.logger.debug("saveLastStunInfoToFile: for netType: " + networkType + " StunInfo: \n" + param.toString());
        try {
            String fileName = "STUN_INFO_" + provider.dialerService.getUserName() + (networkType == 0 ? "" : "_" + networkType);
            File file = new File(provider.dialerService.getFilesDir(), fileName);
            if (file.exists()) {
                file.delete();
            }
            // Closed also when writing fails.
            try (OutputStream fileOutput = provider.dialerService.openFileOutput(fileName, Context.MODE_PRIVATE);
                 ObjectOutputStream savedObject = new ObjectOutputStream(fileOutput)) {
                savedObject.writeObject(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void switchNetworkType(int networkState) {
        if (this.networkState != networkState) {
            this.networkState = networkState;
            if (this.networkState == 1) {
                loadStunServers();
            } else if (this.networkState == 2) {
                // move every stun server to a new port computed from its current one
                for (int index = 0; index < stunServerList.size() && SIPProvider.portShiftEnabled; index++) {
                    InetAddress address = stunServerList.get(index).address.getAddress();
                    int port = n2_2.b(10, stunServerList.get(index).address.getPort() + 1);
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
                    stunServerList.get(index).address = inetSocketAddress;
                }
            }
        }
    }

    public final void stopThreads() {
        UdpReceiveThread2[] udpReceiveThreadArr = receiverThreads;
        if (udpReceiveThreadArr != null) {
            for (UdpReceiveThread2 udpReceiveThread : udpReceiveThreadArr) {
                if (udpReceiveThread != null) {
                    udpReceiveThread.running = false;
                    try {
                        udpReceiveThread.datagramSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (udpReceiveThread) {
                        udpReceiveThread.notify();
                    }
                    synchronized (udpReceiveThread.lock) {
                        udpReceiveThread.lock.notify();
                    }
                    udpReceiveThread.interrupt();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }
}
