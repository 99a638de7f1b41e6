package app.sync;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Runs one call job off the receiver's thread: mode 1 rejects the incoming call. */
public final class ServiceThread extends Thread {
    public final DialerService service;
    public final int mode;

    public ServiceThread(DialerService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    public void run() {
        if (mode == 1 && service.sipProvider != null) {
            service.sipProvider.rejectCall();
        }
    }
}
