package com.elvalio.itelmobiledialer.signalling;

/** Renews the registration every minute while running; waits on itself while paused. */
public class RegistrationWorker extends Thread {
    public final SIPProvider sipProvider;
    public volatile boolean paused;
    public volatile boolean running = true;

    public RegistrationWorker(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public void run() {
        try {
            while (running) {
                synchronized (this) {
                    while (paused) {
                        wait();
                    }
                }
                Thread.sleep(60000);
                sipProvider.sendRegister(60);
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
