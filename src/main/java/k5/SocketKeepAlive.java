/*
 * Keeps TlsSocketManager's queue of TLS connections topped up on its own thread, which the
 * constructor starts at once. Each pass of run first checks the manager's paused flag. While that
 * flag is set, the thread marks itself held and paused and waits until another thread clears one
 * of those flags (or running) and notifies it. Otherwise, while the queue has room, it connects
 * one connection, passes it the next counter value through restartReceiver and offers it to the
 * queue. It then waits up to a second, or without limit when the queue is full, unless wake() has
 * already set woken.
 */
package k5;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import app.connection.TlsConnection;
import app.transport.TlsSocketManager;

/**
 * The writer thread of TlsSocketManager: it opens a TLS connection, queues it and binds a receiver
 * to it (the counter is the connection's sequence), holds while the manager is paused and opens
 * the next connection on wake().
 */
public final class SocketKeepAlive extends Thread {
    public final TlsSocketManager manager;
    public volatile boolean running = true;
    public volatile boolean held;
    public volatile boolean paused;
    public volatile int counter;
    private boolean woken;

    public SocketKeepAlive(TlsSocketManager manager) {
        super("SocketKeepAlive");
        this.manager = manager;
        start();
    }

    public void wake() {
        synchronized (this) {
            // woken is set under the same lock the loop waits on, so a wake that arrives while the
            // loop is connecting is not lost: the loop sees woken and skips its next wait.
            woken = true;
            notify();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (manager.paused) {
                    held = true;
                    paused = true;
                    synchronized (this) {
                        // Looping on the condition guards against spurious wakeups. Nothing in
                        // this class clears held or paused, so another thread must reset one of
                        // them (or running) and notify this object before the loop resumes.
                        while (running && held && paused) {
                            wait();
                        }
                    }
                    // continue re-reads manager.paused, so the thread holds again if the manager
                    // is still paused.
                    continue;
                }
                if (manager.sockets.remainingCapacity() > 0) {
                    TlsConnection connection = new TlsConnection();
                    connection.connect(ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0)), 5000);
                    // The sequence is taken before the receiver is bound, so each connection gets
                    // the next number (0, 1, 2, ...) as long as only this thread increments
                    // counter.
                    int sequence = counter++;
                    TlsSocketManager.restartReceiver(manager, connection, sequence);
                    manager.sockets.offer(connection);
                }
                synchronized (this) {
                    if (!woken && running) {
                        // With room left, the loop checks again after 1000 ms even without a wake.
                        // With a full queue it waits until wake() or another notify.
                        wait(manager.sockets.remainingCapacity() > 0 ? 1000 : 0);
                    }
                    // Clearing woken here makes each wake() skip at most one wait.
                    woken = false;
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                try {
                    // Any failure, such as a connect that does not succeed within its 5000 ms
                    // timeout, backs off for one second before the next pass, so an unreachable
                    // server is retried about once a second.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
    }
}
