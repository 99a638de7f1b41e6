/*
 * Runs one request on its own thread, either MessageSender.send with a recipient and text or
 * SIPProvider.checkPin with a PIN and password. The constructor used decides which path runs. The
 * two string fields carry that call's arguments in order.
 */
package com.elvalio.itelmobiledialer.signalling;

/** Sends one request off the caller's thread: an SMS, or a PIN check. */
public class SipRequestTask extends Thread {
    private final MessageSender messageSender;
    private final SIPProvider sipProvider;
    private final String first;
    private final String second;

    public SipRequestTask(MessageSender messageSender, String to, String text) {
        this.messageSender = messageSender;
        this.sipProvider = null;
        this.first = to;
        this.second = text;
    }

    public SipRequestTask(SIPProvider sipProvider, String pin, String pass) {
        this.messageSender = null;
        this.sipProvider = sipProvider;
        this.first = pin;
        this.second = pass;
    }

    /**
     * A non-null sender selects the SMS path; otherwise the provider built by the PIN constructor
     * is used.
     */
    public void run() {
        if (messageSender != null) {
            messageSender.send(first, second);
        } else {
            sipProvider.checkPin(first, second);
        }
    }
}
