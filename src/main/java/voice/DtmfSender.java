package voice;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Sends the call's DTMF digits as SIP INFO; muted stops the microphone's packets. */
public class DtmfSender {
    public final SIPProvider sipProvider;
    public volatile boolean muted;

    public DtmfSender(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    /** digit 0-9, 10 for *, 11 for #. */
    public void sendDigit(int digit) {
        String signal = digit == 10 ? "*" : digit == 11 ? "#" : String.valueOf(digit);
        sipProvider.sendRequest("INFO", sipProvider.remoteNumber, "", "Signal=" + signal + "\r\nDuration=160");
    }
}
