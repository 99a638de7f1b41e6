package com.elvalio.itelmobiledialer.signalling;

/**
 * Renews the registration every period seconds while running, and each second sends again a REGISTER that is not answered yet
 * (a transport drops what it is handed while it has no connection open); waits on itself while paused.
 */
public class RegistrationWorker extends Thread {
    /** Seconds between renewals. */
    public static int period = 60;
    public final SIPProvider sipProvider;
    public volatile boolean paused;
    public volatile boolean running = true;

    public RegistrationWorker(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public void run() {
        try {
            long renewal = System.currentTimeMillis() + period * 1000L;
            while (running) {
                synchronized (this) {
                    while (paused) {
                        wait();
                    }
                }
                Thread.sleep(1000);
                if (System.currentTimeMillis() >= renewal) {
                    renewal = System.currentTimeMillis() + period * 1000L;
                    sipProvider.sendRegister(60);
                } else if (sipProvider.registerUnanswered) {
                    sipProvider.sendRegister(sipProvider.registerExpires);
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
