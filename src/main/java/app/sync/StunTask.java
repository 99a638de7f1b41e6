package app.sync;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.IOException;

import logging.AppLog;

/** Mode 0 pauses registration and sends a STUN (provisioning) request for the account; its answer restarts the registration. */
public final class StunTask implements Runnable {
    public final DialerService service;
    public final int mode;

    public StunTask(DialerService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    public void run() {
        if (mode == 0 && service.sipProvider != null && !service.getUserName().isEmpty()) {
            service.pauseRegistration();
            // The account entered may differ from the one a blocked answer was for: it is asked afresh.
            service.sipProvider.stunProvider.blocked = false;
            try {
                if (service.sipProvider.requestStunInfo()) {
                    service.restartSipProvider();
                }
            } catch (IOException e) {
                AppLog.logger.error("STUN request:  %s", e);
            }
        }
    }
}
