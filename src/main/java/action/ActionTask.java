package action;

import com.elvalio.itelmobiledialer.service.DialerService;

/** A job the service runs on its handler; kind 7 shows the provisioning server's message. */
public class ActionTask implements Runnable {
    private final int what;
    private final DialerService service;
    private final String message;

    public ActionTask(int what, DialerService service, String message) {
        this.what = what;
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        if (what == 7) {
            service.showStatus(message);
        }
    }
}
