package runnables;

import app.receiver2.UdpReceiveThread;

/** Runnables started for a kind of delayed step; kind 3: a new UDP receiver waits for a VPN to come up, then wakes its waiters. */
public class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                UdpReceiveThread receiver = (UdpReceiveThread) target;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                synchronized (receiver.waitLock) {
                    receiver.waitLock.notifyAll();
                }
                break;
        }
    }
}
