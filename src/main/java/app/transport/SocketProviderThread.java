/*
 * Keeps a manager's connection queue topped up from a dedicated thread. Each pass reads the
 * manager's paused flag and queue through type dispatch, opens one connection when the queue has
 * room and offers it, then waits up to a second, or until wake() when the queue is full. While the
 * manager is paused the thread parks on its own monitor. Every connection it opens is tracked
 * until seen closed, and all tracked ones are closed once running turns false and the loop ends.
 */
package app.transport;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import app.connection.PlainTcpConnection;
import app.connection.SslConnection;
import app.connection.TlsConnection;

/**
 * The writer thread of a transport manager: it opens a connection of its manager's kind and offers
 * it to the manager's queue, holds while the manager is paused and opens the next one on wake().
 */
public final class SocketProviderThread extends Thread {
    /**
     * Must be a SocketManager, SshSocketManager, TcpSocketManager or UdpSocketManager: the
     * dispatch helpers cast anything not matching the first three to UdpSocketManager.
     */
    public final Object manager;
    public final int kind;
    public volatile boolean held;
    public volatile boolean paused;
    public volatile boolean running = true;
    /**
     * Set by wake() under the monitor so a wake that comes before the thread reaches wait() is not
     * lost; the loop clears it after each wait.
     */
    private boolean woken;
    /** What this thread opened and did not see closed: the manager's resume may clear a fresh one from the queue unused. */
    private final java.util.List<Object> opened = new java.util.ArrayList<>();

    public SocketProviderThread(SocketManager manager, int kind) {
        super("SocketProviderThread");
        this.manager = manager;
        this.kind = kind;
        // The thread starts as soon as the fields are set, so the constructor returns with it
        // already filling the queue.
        start();
    }

    public SocketProviderThread(SocketManager manager) {
        this(manager, 0);
    }

    public SocketProviderThread(Object manager) {
        super("SocketProviderThread");
        this.manager = manager;
        this.kind = 0;
        start();
    }

    public SocketProviderThread(SshSocketManager manager) {
        this((Object) manager);
    }

    public SocketProviderThread(TcpSocketManager manager) {
        this((Object) manager);
    }

    public SocketProviderThread(UdpSocketManager manager) {
        this((Object) manager);
    }

    public void wake() {
        synchronized (this) {
            woken = true;
            notify();
        }
    }

    private boolean managerPaused() {
        if (manager instanceof SocketManager) return ((SocketManager) manager).paused;
        if (manager instanceof SshSocketManager) return ((SshSocketManager) manager).paused;
        if (manager instanceof TcpSocketManager) return ((TcpSocketManager) manager).paused;
        return ((UdpSocketManager) manager).paused;
    }

    private ArrayBlockingQueue queue() {
        if (manager instanceof SocketManager) return ((SocketManager) manager).queue;
        if (manager instanceof SshSocketManager) return ((SshSocketManager) manager).sockets;
        if (manager instanceof TcpSocketManager) return ((TcpSocketManager) manager).sockets;
        return ((UdpSocketManager) manager).sockets;
    }

    private Object open() throws Exception {
        if (manager instanceof SocketManager) {
            SocketManager sm = (SocketManager) manager;
            // The SocketManager's mode picks the connection: 1 TLS, 2 TCP, 3 an SslConnection to
            // the first address of the current signalling protocol with 5000 as the timeout,
            // anything else the manager's own socket.
            switch (sm.mode) {
                case 1:
                    return SocketManager.openTlsConnection();
                case 2:
                    return SocketManager.openTcpConnection();
                case 3:
                    SslConnection ssl = new SslConnection();
                    ssl.connect(ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0)), 5000);
                    return ssl;
                default:
                    return sm.createSocket();
            }
        }
        if (manager instanceof SshSocketManager) return ((SshSocketManager) manager).createSocket();
        if (manager instanceof TcpSocketManager) return TcpSocketManager.createSocket(false);
        // Any other manager gets a new DatagramSocket, bound to a free local port.
        return new DatagramSocket();
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (managerPaused()) {
                    held = true;
                    paused = true;
                    synchronized (this) {
                        // The wait ends only when running, held or paused has been set false
                        // elsewhere; a notify from wake() just rechecks the three.
                        while (running && held && paused) {
                            wait();
                        }
                    }
                    continue;
                }
                ArrayBlockingQueue queue = queue();
                if (queue.remainingCapacity() > 0) {
                    Object connection = open();
                    // Closed entries are pruned first, so the list holds only connections still
                    // open plus the new one.
                    opened.removeIf(SocketProviderThread::isClosed);
                    opened.add(connection);
                    // offer does not block; the connection stays tracked in opened even if the
                    // queue refuses it.
                    queue.offer(connection);
                }
                synchronized (this) {
                    if (!woken && running) {
                        // With room left the thread polls again after 1000 ms; with the queue full
                        // it waits with no timeout until wake() notifies.
                        wait(queue.remainingCapacity() > 0 ? 1000 : 0);
                    }
                    woken = false;
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                // A failed open or dispatch waits one second before the next attempt, so a down
                // server is not retried in a tight loop.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
        // The manager is closed: so is every connection this thread opened, used or not.
        for (Object connection : opened) {
            close(connection);
        }
    }

    private static boolean isClosed(Object connection) {
        if (connection instanceof java.net.Socket) return ((java.net.Socket) connection).isClosed();
        if (connection instanceof DatagramSocket) return ((DatagramSocket) connection).isClosed();
        if (connection instanceof PlainTcpConnection) return ((PlainTcpConnection) connection).socket.isClosed();
        // Anything not a Socket, DatagramSocket or PlainTcpConnection is treated as a
        // TlsConnection.
        return ((TlsConnection) connection).socket.isClosed();
    }

    private static void close(Object connection) {
        try {
            // Closeable objects, sockets included, close directly, the rest by type; IOExceptions
            // are dropped so closing goes on with the next connection.
            if (connection instanceof java.io.Closeable) {
                ((java.io.Closeable) connection).close();
            } else if (connection instanceof PlainTcpConnection) {
                ((PlainTcpConnection) connection).close();
            } else {
                ((TlsConnection) connection).close();
            }
        } catch (java.io.IOException e) {
        }
    }
}
