package app.sync;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Mode 0 pauses registration and asks the switch for the current STUN answer. */
public final class StunTask implements Runnable {
    public final DialerService service;
    public final int mode;

    public StunTask(DialerService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    public void run() {
        if (mode == 0 && service.sipProvider != null) {
            service.pauseRegistration();
            service.sipProvider.sendRequest("INFO", service.getUserName(), "", "iTelSwitchPlus:StunRequest");
        }
    }
}
