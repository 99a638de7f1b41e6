/*
 * Holds the provisioning answer that StunProvider.processStunResponse fills in: server addresses
 * and ports, feature flags, media settings, domain lists and verification data. Field initializers
 * define every default. reset restores them by copying from a freshly built instance, so the
 * initializers are the only place defaults live. The helper methods read the protocol list and
 * treat zero address and port fields as not provisioned.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Provisioning answer: the servers and settings StunProvider.processStunResponse reads from a reply.
 */
public class StunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class VerificationServerAddress implements Serializable {
        public String serverUrl;
        public String apiKey;
    }

    public static class NumberVerificationMethods implements Serializable {
        public String methodName;
        public String numberOrBot;
    }

    /**
     * Each of these text fields starts as its own ByteArray built with the size argument shown, so
     * a new or reset instance never holds null here.
     */
    public ByteArray SWITCH_IP = new ByteArray(50);
    public ByteArray operatorName = new ByteArray(100);
    public ByteArray restrictedCountryErrorMsg = new ByteArray(500);
    public ByteArray moneyTransferIP = new ByteArray(50);
    public ByteArray IVR_EXTENSION = new ByteArray(50);
    public ByteArray VOICE_MAIL_EXTENSION = new ByteArray(50);
    public ByteArray SUPPORT_EXTENSION = new ByteArray(50);
    public ByteArray AUTOSIGNUP_IP = new ByteArray(50);
    public ByteArray defaultAccessNumber = new ByteArray(50);
    public ByteArray autoUpdateUrl = new ByteArray(200);
    public ByteArray dialerVersion = new ByteArray(50);
    public ByteArray profilePictureBaseUrl = new ByteArray(200);
    public ByteArray autoSignupSMSContent = new ByteArray(200);
    public ByteArray billingUrl = new ByteArray(200);
    public ByteArray mandatoryUpdateReason = new ByteArray(200);
    public ByteArray dialerProtocolSequenceMediaResp = new ByteArray(100);
    public ByteArray dialerProtocolSequenceSignalingResp = new ByteArray(100);
    public ByteArray mediaEncodeExtension = new ByteArray(500);
    public ByteArray PROTOCOL_LIST = new ByteArray(500);
    public ByteArray duStunErrorMessage = new ByteArray(200);
    /**
     * Unlike the fields above, these start null; getHeaderLength and getRtpHeaderLength return 0
     * for a null header rather than failing.
     */
    public ByteArray HEADER;
    public ByteArray RTP_HEADER;
    public ByteArray FOOTER;
    public ByteArray keys;
    public ByteArray defaultLanguage;

    public ArrayList<String> operatorWebsite = new ArrayList<>();
    public ArrayList<String> accessNumbers = new ArrayList<>();
    public ArrayList<String> country = new ArrayList<>();
    public ArrayList<String> languageId = new ArrayList<>();
    public ArrayList<String> language = new ArrayList<>();
    public ArrayList<String> advertisementTexts = new ArrayList<>();
    public ArrayList<String> signupNumbers = new ArrayList<>();
    /**
     * Starts null, as do the domain lists and verification fields below;
     * getCurrentSignalingProtocol checks for both null and empty.
     */
    public ArrayList<ProtocolInfo> protocolAddresses;
    public ArrayList<InetSocketAddress> signallingReplySendingAddress = new ArrayList<>();
    public ArrayList<String> duSignallingDomain;
    public ArrayList<String> duMediaDomain;
    public ArrayList<String> sdnsSignalingDomain;
    public ArrayList<String> sdnsMotherDomain;
    public VerificationServerAddress verificationServerInfo;
    public ArrayList<NumberVerificationMethods> verificationMethods;

    /**
     * Every int defaults to 0 except OUTGOING_FRAME_PER_PACKET, INCOMING_FRAME_PER_PACKET and
     * terVoiceGain, which default to 1. The validity checks below read 0 as unset.
     */
    public int SWITCH_PORT, switchIPInt, outboundServerIP, outboundServerPort, smsServerIP, smsServerPort, rateServerIP,
            rateServerPort, mobileTopUpServerIP, mobileTopUpServerPort, balanceServerIP, balanceServerPort, moneyTransferPort,
            signupInt, AUTOSIGNUP_PORT, advancedEncodingLevel, OUTGOING_FRAME_PER_PACKET = 1, INCOMING_FRAME_PER_PACKET = 1,
            duplicateOutgoingPacket, byteSaver, jitterBufferLength, useXorRTP, useOneByteSequence, sendDummyBigFrame,
            enableSocialBypass, socialPacketSendingLimit, socialMediaSocketCount, DID_DTMF_DELAY, ADVERTISEMENT_DELAY,
            orgVoiceGain, terVoiceGain = 1, e2eSupport, useFixedPortMedia, dialerMinRandomLength, dialerMaxRandomLength,
            serverMinRandomLength, serverMaxRandomLength, maxNumberOfTLSConnection, maxNumberOfTCPConnection, tcpBase64Port,
            signallingPacketSendingLimit, networkType, rtmpPort, imageChecksum, splashDuration;
    public byte audioSetting, DID_AUTHENTICATION_TYPE;
    /**
     * VOIP defaults to true; every other flag defaults to false.
     */
    public boolean VOIP = true, IM, VIDEO, FILE_TRANSFER, IVR, SMS, TOPUP, RATE, CALLTHROUGH, AUTO_PROVISION, useXorEncoding,
            randomOutgoingPacket, allowIncomingCall, allowIMEISend, useTCPforRTP, useTCPforSignaling,
            DID_HAS_HASH_AFTER_LANGUAGE, DID_HAS_HASH_AFTER_DIALED, DID_HAS_HASH_AFTER_PIN, DID_HAS_HASH_AFTER_PASS,
            mandatoryAutoUpdate, isVoucherEnabled, isVoucherPassRequired, enableCustomization, enableAdMobAd,
            imposeSimCardRestriction;
    public String imageDownloadURL;

    /** Puts every field back to the value a new StunInfo has. */
    public void reset() {
        // A throwaway instance supplies the default values. Its objects are handed over to this
        // instance, so no two live instances end up sharing a buffer or list.
        StunInfo fresh = new StunInfo();
        try {
            for (Field f : StunInfo.class.getDeclaredFields()) {
                // Static fields are skipped; serialVersionUID is static final and cannot be set
                // this way.
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.set(this, f.get(fresh));
                }
            }
        } catch (IllegalAccessException e) {
            // Every instance field declared here is public, so get and set reach them without
            // setAccessible.
            throw new IllegalStateException(e);
        }
    }

    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    /** The signalling protocol in use: the first of the provisioned list, or null when there is none. */
    public ProtocolInfo getCurrentSignalingProtocol() {
        return protocolAddresses == null || protocolAddresses.isEmpty() ? null : protocolAddresses.get(0);
    }

    public String getCurrentSignalingExtension() {
        ProtocolInfo p = getCurrentSignalingProtocol();
        // With no provisioned protocol this returns an empty string, not null.
        return p == null ? "" : p.extension;
    }

    public boolean isSwitchIpInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        // Invalid if either part is missing: a switchIPInt of 5 with SWITCH_PORT 0 still counts as
        // invalid.
        return switchIPInt == 0 || SWITCH_PORT == 0;
    }

    public boolean isAutoSignupIpInvalid() {
        // Works like the switch check, but on signupInt and AUTOSIGNUP_PORT.
        return signupInt == 0 || AUTOSIGNUP_PORT == 0;
    }
}
