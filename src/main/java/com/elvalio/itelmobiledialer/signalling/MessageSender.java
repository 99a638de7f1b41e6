package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

/** Sends the user's SMS as SIP MESSAGE requests to the switch. */
public class MessageSender {
    public final SIPProvider sipProvider;
    public final ByteArray buffer = new ByteArray(2000);

    public MessageSender(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public void send(String to, String text) {
        buffer.reset();
        buffer.copy(sipProvider.buildRequest("MESSAGE", to, "", text));
        sipProvider.sendPacket(sipProvider.socket, buffer, SIPProvider.switchAddress);
    }
}
