package com.elvalio.itelmobiledialer.signalling;

/** Sends REGISTER to the switch every minute while running; waits on itself while paused. */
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
                sipProvider.sendRegister(60);
                Thread.sleep(60000);
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
