/*
 * Manages the signaling transport for modes 0 to 4, with any value not listed built like mode 0.
 * The constructor starts the receiver threads for the chosen mode, creates a writer thread, and
 * leaves the instance paused. A capacity-one queue holds the current outgoing connection. send
 * peeks at it, rebinds the receiver picked by sequence when that receiver is stale, frames the
 * payload as the mode requires, and writes it. When the queued connection is absent, closed or
 * fails, send drops it and wakes the writer. resume resets sequence and the queue and marks
 * receivers unbound; close stops the receivers and writer and closes queued connections.
 */
package app.transport;

import androidx.appcompat.widget.n2_2;

import app.connection.PlainTcpConnection;
import app.connection.PtlsConnection;
import app.connection.SslConnection;
import logging.AppLog;
import app.receiver2.SocketReceiveThread;
import app.receiver2.SocketReceiveThread2;
import app.receiver2.TcpReceiveThread3;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Its state is shared between callers of send, the writer thread and the receivers. sequence and
 * paused are volatile, so a write from one thread is seen by the others. The queue relies on
 * ArrayBlockingQueue's own locking.
 */
public final class SocketManager {
    /**
     * Set once by the constructor, and every public method switches on it. The receiver element
     * type follows from it: SocketReceiveThread for mode 0, SocketReceiveThread2 for modes 1 to 3,
     * and TcpReceiveThread3 for mode 4.
     */
    public final int mode;
    /**
     * Passed to every receiver thread the constructor creates.
     */
    public final SIPProvider provider;
    /**
     * Picks the receiver that send binds the queued connection to, as sequence modulo the receiver
     * count, and is handed to the change methods with that connection. Both the constructor and
     * resume set it to 0.
     */
    public volatile int sequence;
    /**
     * Set true by the constructor and by close, and false by resume; isPaused returns it unchanged
     * in every mode.
     */
    public volatile boolean paused;
    /**
     * Always a SocketProviderThread. send wakes it whenever the queued connection is missing,
     * closed or fails; close clears its running flag and interrupts it.
     */
    public final Thread writer;
    /**
     * Capacity one, so it holds at most one connection. send only peeks, so an entry stays until
     * it is found closed or a write fails. Entries are Socket in modes 0 and 4, SslConnection in
     * mode 3, PtlsConnection in mode 1 and PlainTcpConnection in mode 2.
     */
    public final ArrayBlockingQueue queue;
    /**
     * Holds four receivers in modes 0 and 4 and one in modes 1 to 3. Later methods cast it back to
     * the element type the constructor used for the same mode, so the mode and this array must
     * stay in step.
     */
    public final Thread[] receivers;

    /**
     * Each branch starts its receivers as soon as they are built, then creates the writer with
     * this manager and ends with paused set true. The manager therefore reports paused until
     * resume runs.
     */
    public SocketManager(SIPProvider sipProvider, int socketType) {
        this.mode = socketType;
        switch (socketType) {
            case 4: {
                // TCP: four plain socket receivers
                this.provider = sipProvider;
                this.queue = new ArrayBlockingQueue(1);
                this.receivers = new TcpReceiveThread3[4];
                // Each receiver is started before the next one is built. Its slot is the index
                // that sequence % 4 selects in send, e.g. sequence 5 selects slot 1.
                for (int i = 0; i < 4; i++) {
                    TcpReceiveThread3[] tcpReceivers = (TcpReceiveThread3[]) this.receivers;
                    SIPProvider receiverProvider = this.provider;
                    String name = n2_2.g(i, "SIPRecvThreadTCP_");
                    tcpReceivers[i] = new TcpReceiveThread3(receiverProvider, name, null);
                    ((TcpReceiveThread3[]) this.receivers)[i].start();
                }
                // Sequence starts at 0, so the first send in this mode checks slot 0.
                this.sequence = 0;
                this.writer = new SocketProviderThread(this, 0);
                this.paused = true;
                return;
            }
            case 3: {
                // SSL: one receiver
                this.provider = sipProvider;
                this.queue = new ArrayBlockingQueue(1);
                SocketReceiveThread2[] sslReceivers = new SocketReceiveThread2[1];
                this.receivers = sslReceivers;
                SIPProvider receiverProvider = this.provider;
                // The second argument is 2 here, where the PTLS and RTMP branches pass 0 and 1;
                // the same three-field setup follows in all of them.
                SocketReceiveThread2 receiveThread = new SocketReceiveThread2("SIPRecvThreadSSL_0", 2);
                receiveThread.socket = null;
                receiveThread.label = "";
                // A socketId of -1 never equals the starting sequence of 0, so the first send in
                // this mode finds a mismatch and rebinds this receiver.
                receiveThread.socketId = -1;
                receiveThread.provider = receiverProvider;
                AppLog.logger.debug(" new SIPRecvThreadSSL() :  %s", "SIPRecvThreadSSL_0");
                // Starting with socketFailed true is a second reason the first send rebinds this
                // receiver, even if the ids matched.
                receiveThread.socketFailed = true;
                receiveThread.label = "SIPRecvThreadSSL_0";
                receiveThread.running = true;
                sslReceivers[0] = receiveThread;
                ((SocketReceiveThread2[]) this.receivers)[0].start();
                this.sequence = 0;
                this.writer = new SocketProviderThread(this, 0);
                this.paused = true;
                return;
            }
            case 1: {
                // PTLS: one receiver
                this.provider = sipProvider;
                this.queue = new ArrayBlockingQueue(1);
                SocketReceiveThread2[] ptlsReceivers = new SocketReceiveThread2[1];
                this.receivers = ptlsReceivers;
                SIPProvider receiverProvider = this.provider;
                // Same setup as the SSL branch, differing only in thread name and the
                // constructor's second argument.
                SocketReceiveThread2 receiveThread = new SocketReceiveThread2("SIPRecvThreadPTLS_0", 0);
                receiveThread.socket = null;
                receiveThread.label = "";
                receiveThread.socketId = -1;
                receiveThread.provider = receiverProvider;
                AppLog.logger.debug(" new SIPRecvThreadPTLS() :  %s", "SIPRecvThreadPTLS_0");
                receiveThread.socketFailed = true;
                receiveThread.label = "SIPRecvThreadPTLS_0";
                receiveThread.running = true;
                ptlsReceivers[0] = receiveThread;
                ((SocketReceiveThread2[]) this.receivers)[0].start();
                this.sequence = 0;
                this.writer = new SocketProviderThread(this, 0);
                this.paused = true;
                return;
            }
            case 2: {
                // RTMP: one receiver
                this.provider = sipProvider;
                this.queue = new ArrayBlockingQueue(1);
                SocketReceiveThread2[] rtmpReceivers = new SocketReceiveThread2[1];
                this.receivers = rtmpReceivers;
                SIPProvider receiverProvider = this.provider;
                // Same setup again, under the RTMP thread name.
                SocketReceiveThread2 receiveThread = new SocketReceiveThread2("SIPRecvThreadRTMP_0", 1);
                receiveThread.socket = null;
                receiveThread.label = "";
                receiveThread.socketId = -1;
                receiveThread.provider = receiverProvider;
                AppLog.logger.debug(" new SIPRecvThreadPTLS() :  %s", "SIPRecvThreadRTMP_0");
                receiveThread.socketFailed = true;
                receiveThread.label = "SIPRecvThreadRTMP_0";
                receiveThread.running = true;
                rtmpReceivers[0] = receiveThread;
                ((SocketReceiveThread2[]) this.receivers)[0].start();
                this.sequence = 0;
                this.writer = new SocketProviderThread(this, 0);
                this.paused = true;
                return;
            }
            // Reached for mode 0 and for any value not matched above.
            default: {
                // MQTT: four plain socket receivers
                this.provider = sipProvider;
                this.queue = new ArrayBlockingQueue(1);
                // Plain SocketReceiveThread receivers take the socket, id, provider and flags
                // directly instead of through a constructor.
                this.receivers = new SocketReceiveThread[4];
                for (int i = 0; i < 4; i++) {
                    SocketReceiveThread[] mqttReceivers = (SocketReceiveThread[]) this.receivers;
                    SIPProvider receiverProvider = this.provider;
                    String name = n2_2.g(i, "SIPRecvThreadMQTT_");
                    SocketReceiveThread receiveThread = new SocketReceiveThread(name);
                    receiveThread.socket = null;
                    receiveThread.socketId = -1;
                    receiveThread.provider = receiverProvider;
                    AppLog.logger.debug(" new SIPRecvThreadMQTT() :  %s", name);
                    receiveThread.socketFailed = true;
                    receiveThread.running = true;
                    mqttReceivers[i] = receiveThread;
                    ((SocketReceiveThread[]) this.receivers)[i].start();
                }
                this.sequence = 0;
                // Unlike the other branches, the writer here is built with only the manager as
                // argument.
                this.writer = new SocketProviderThread(this);
                this.paused = true;
                return;
            }
        }
    }

    /**
     * Only resume's mode 3 branch calls this. It runs the same steps as the mode 1 and 2 branches:
     * unpause, reset sequence, release a held writer, empty the queue and mark receiver 0 unbound.
     */
    private void resumeSession() {
        this.paused = false;
        this.sequence = 0;
        SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
        // The writer is released only when both held and paused are set. Both flags are cleared
        // before notify, so the writer sees the new state when it wakes. notify must run inside
        // the writer's monitor, or Java throws IllegalMonitorStateException.
        if (socketProviderThread.held && socketProviderThread.paused) {
            socketProviderThread.held = false;
            socketProviderThread.paused = false;
            synchronized (socketProviderThread) {
                socketProviderThread.notify();
            }
        }
        // clear drops the queued connection without closing it, unlike close, which closes each
        // entry first.
        this.queue.clear();
        SocketReceiveThread2 receiveThread = ((SocketReceiveThread2[]) this.receivers)[0];
        if (receiveThread != null) {
            // With socketId -1 and sequence 0, the next send sees a mismatch and binds receiver 0
            // to whatever connection is then queued.
            receiveThread.socketId = -1;
        }
        AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    /**
     * Takes the first address of the current signaling protocol and stores it in the shared
     * SIPProvider.signalingAddress before connecting. When useXorEncoding is set, it uses the
     * getSocketAddress overload with 1. An empty address list throws IndexOutOfBoundsException; a
     * refused or timed-out connect surfaces as IOException.
     */
    public static PlainTcpConnection openTcpConnection() throws IOException {
        if (StunProvider.getStunInfo2().useXorEncoding) {
            SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress((String) StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0), 1);
        } else {
            SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress((String) StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
        }
        PlainTcpConnection plainTcpConnection = new PlainTcpConnection();
        // The connect timeout is 2000 ms.
        plainTcpConnection.connect(SIPProvider.signalingAddress, 2000);
        // Setting TCP_NODELAY disables Nagle's algorithm, so small signaling writes go out at once
        // instead of being batched. The check skips a redundant set.
        if (!plainTcpConnection.socket.getTcpNoDelay()) {
            plainTcpConnection.socket.setTcpNoDelay(true);
        }
        return plainTcpConnection;
    }

    /**
     * Connects to SWITCH_IP at SWITCH_PORT plus 22 when useXorEncoding is set and plus 1
     * otherwise; a SWITCH_PORT of 5000 gives 5022 or 5001. The address is also stored in
     * SIPProvider.signalingAddress.
     */
    public static PtlsConnection openTlsConnection() throws IOException {
        if (StunProvider.getStunInfo2().useXorEncoding) {
            SIPProvider.signalingAddress = new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 22);
        } else {
            SIPProvider.signalingAddress = new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 1);
        }
        PtlsConnection ptlsConnection = new PtlsConnection();
        // This connect allows 5000 ms, longer than the 2000 ms used by the plain connection and
        // createSocket.
        ptlsConnection.connect(SIPProvider.signalingAddress, 5000);
        if (!ptlsConnection.socket.getTcpNoDelay()) {
            ptlsConnection.socket.setTcpNoDelay(true);
        }
        return ptlsConnection;
    }

    /**
     * Returns an unwrapped Socket and sets SIPProvider.signalingAddress first. Mode 0 always uses
     * the first signaling-protocol address. Other modes use that same address when n2_2.t("504")
     * returns true, and otherwise the switch address with the same +22 or +1 port offset as
     * openTlsConnection. Both paths connect within 2000 ms and enable TCP_NODELAY.
     */
    public Socket createSocket() throws IOException {
        switch (this.mode) {
            case 0: {
                SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress((String) StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
                Socket socket = new Socket();
                socket.connect(SIPProvider.signalingAddress, 2000);
                if (!socket.getTcpNoDelay()) {
                    socket.setTcpNoDelay(true);
                }
                return socket;
            }
            default: {
                if (n2_2.t("504")) {
                    SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress((String) StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
                } else if (StunProvider.getStunInfo2().useXorEncoding) {
                    SIPProvider.signalingAddress = new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 22);
                } else {
                    SIPProvider.signalingAddress = new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 1);
                }
                Socket socket = new Socket();
                socket.connect(SIPProvider.signalingAddress, 2000);
                if (!socket.getTcpNoDelay()) {
                    socket.setTcpNoDelay(true);
                }
                return socket;
            }
        }
    }

    /**
     * Sets paused first, so isPaused reports true while teardown runs. It then shuts down the
     * mode's receivers, closes every queued connection and stops the writer. Exceptions from each
     * close are printed and skipped, so one failing close does not stop the rest.
     */
    public final void close() {
        switch (this.mode) {
            case 0: {
                this.paused = true;
                for (int i = 0; i < 4; i++) {
                    SocketReceiveThread socketReceiveThread = ((SocketReceiveThread[]) this.receivers)[i];
                    if (socketReceiveThread != null) {
                        AppLog.logger.debug("closeReceiver()");
                        // The steps run in this order: flag off, socket closed and set to null,
                        // then notify and interrupt. The receiver is thus woken whether it waits
                        // on its own monitor or is blocked in an interruptible call.
                        socketReceiveThread.running = false;
                        Socket receiverSocket = socketReceiveThread.socket;
                        if (receiverSocket != null && !receiverSocket.isClosed()) {
                            try {
                                socketReceiveThread.socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            socketReceiveThread.socket = null;
                        }
                        synchronized (socketReceiveThread) {
                            socketReceiveThread.notify();
                        }
                        socketReceiveThread.interrupt();
                        ((SocketReceiveThread[]) this.receivers)[i].socketId = -1;
                    }
                }
                // The queue is iterated rather than drained, so each entry is closed before clear
                // empties the queue.
                Iterator it = this.queue.iterator();
                while (it.hasNext()) {
                    Socket socket = (Socket) it.next();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.queue.clear();
                // The writer is stopped last, after the queue is empty, by clearing its running
                // flag and interrupting it.
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                socketProviderThread.running = false;
                socketProviderThread.interrupt();
                return;
            }
            // Reached for mode 4. Each receiver's shutdown is delegated to
            // TcpReceiveThread3.closeReceiver, and its socketId is then reset.
            default: {
                this.paused = true;
                for (int i = 0; i < 4; i++) {
                    TcpReceiveThread3 tcpReceiveThread3 = ((TcpReceiveThread3[]) this.receivers)[i];
                    if (tcpReceiveThread3 != null) {
                        tcpReceiveThread3.closeReceiver();
                        ((TcpReceiveThread3[]) this.receivers)[i].socketId = -1;
                    }
                }
                // As in mode 0, each queued Socket is closed before the queue is cleared.
                Iterator it = this.queue.iterator();
                while (it.hasNext()) {
                    Socket socket = (Socket) it.next();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.queue.clear();
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                socketProviderThread.running = false;
                socketProviderThread.interrupt();
                return;
            }
            // In modes 1 to 3 the single receiver's socket field holds the mode's connection
            // wrapper. If it is null, the cast-and-close throws NullPointerException, which the
            // catch absorbs so teardown goes on.
            case 3: {
                this.paused = true;
                SocketReceiveThread2 socketReceiveThread2 = ((SocketReceiveThread2[]) this.receivers)[0];
                if (socketReceiveThread2 != null) {
                    socketReceiveThread2.running = false;
                    try {
                        ((SslConnection) socketReceiveThread2.socket).close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    socketReceiveThread2.interrupt();
                    try {
                        // The calling thread blocks for 100 ms after the interrupt and before
                        // socketId is reset. In modes 1 to 3, close therefore takes at least that
                        // long when a receiver exists; an interrupt of this sleep is printed and
                        // ignored.
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((SocketReceiveThread2[]) this.receivers)[0].socketId = -1;
                }
                Iterator it = this.queue.iterator();
                while (it.hasNext()) {
                    // Entries are cast to SslConnection, matching what send peeks at in mode 3.
                    SslConnection sslConnection = (SslConnection) it.next();
                    if (sslConnection != null) {
                        try {
                            sslConnection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.queue.clear();
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                socketProviderThread.running = false;
                socketProviderThread.interrupt();
                return;
            }
            // Same teardown as mode 3, with PtlsConnection as the wrapper type.
            case 1: {
                this.paused = true;
                SocketReceiveThread2 socketReceiveThread2 = ((SocketReceiveThread2[]) this.receivers)[0];
                if (socketReceiveThread2 != null) {
                    socketReceiveThread2.running = false;
                    try {
                        ((PtlsConnection) socketReceiveThread2.socket).close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    socketReceiveThread2.interrupt();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((SocketReceiveThread2[]) this.receivers)[0].socketId = -1;
                }
                Iterator it = this.queue.iterator();
                while (it.hasNext()) {
                    PtlsConnection ptlsConnection = (PtlsConnection) it.next();
                    if (ptlsConnection != null) {
                        try {
                            ptlsConnection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.queue.clear();
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                socketProviderThread.running = false;
                socketProviderThread.interrupt();
                return;
            }
            // Same teardown again with PlainTcpConnection, plus a log line on entry.
            case 2: {
                AppLog.logger.info("closeReceivers()");
                this.paused = true;
                SocketReceiveThread2 socketReceiveThread2 = ((SocketReceiveThread2[]) this.receivers)[0];
                if (socketReceiveThread2 != null) {
                    socketReceiveThread2.running = false;
                    try {
                        ((PlainTcpConnection) socketReceiveThread2.socket).close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    socketReceiveThread2.interrupt();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((SocketReceiveThread2[]) this.receivers)[0].socketId = -1;
                }
                Iterator it = this.queue.iterator();
                while (it.hasNext()) {
                    PlainTcpConnection plainTcpConnection = (PlainTcpConnection) it.next();
                    if (plainTcpConnection != null) {
                        try {
                            plainTcpConnection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.queue.clear();
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                socketProviderThread.running = false;
                socketProviderThread.interrupt();
                return;
            }
        }
    }

    /**
     * Every branch returns the same field, so the result does not depend on mode.
     */
    public final boolean isPaused() {
        switch (this.mode) {
            case 0:
                return this.paused;
            default:
                return this.paused;
            case 3:
                return this.paused;
            case 1:
                return this.paused;
            case 2:
                return this.paused;
        }
    }

    /**
     * Writes one payload on the connection at the head of the queue, after making sure the
     * receiver for the current sequence is bound to it. If the queue is empty or the head is
     * closed, nothing is written, the writer is woken and the call returns normally. Failures in
     * framing or writing remove the connection, wake the writer and are rethrown; rebind failures
     * are only printed.
     */
    public final void send(ByteArray byteArray) throws IOException {
        switch (this.mode) {
            case 0: {
                // peek leaves the connection queued, so consecutive sends reuse it until it is
                // found closed or a write fails.
                Socket socket = (Socket) this.queue.peek();
                int seq = this.sequence;
                // The receiver is rebound if it is marked failed, has no socket, has a closed
                // socket, or is bound to another sequence while the queued socket is still open.
                int index = seq % 4;
                SocketReceiveThread receiveThread = ((SocketReceiveThread[]) this.receivers)[index];
                Socket receiverSocket;
                // receiverSocket is assigned inside the condition only when socketFailed is false,
                // because || stops at the first true operand.
                if (receiveThread != null && socket != null && (receiveThread.socketFailed || (receiverSocket = ((SocketReceiveThread[]) this.receivers)[index].socket) == null || receiverSocket.isClosed() || (((SocketReceiveThread[]) this.receivers)[index].socketId != seq && !socket.isClosed()))) {
                    try {
                        SocketReceiveThread pausedThread = ((SocketReceiveThread[]) this.receivers)[index];
                        AppLog.logger.debug("pauseReceiving()");
                        // The receiver is marked failed and its old socket closed and set to null.
                        // Only then does changeSocket hand it the queued socket together with seq.
                        pausedThread.socketFailed = true;
                        Socket oldSocket = pausedThread.socket;
                        if (oldSocket != null && !oldSocket.isClosed()) {
                            try {
                                pausedThread.socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pausedThread.socket = null;
                        }
                        ((SocketReceiveThread[]) this.receivers)[index].changeSocket(socket, seq);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    // A socket that closed after being queued is discarded and the writer woken.
                    // The payload is dropped without an exception.
                    if (socket.isClosed()) {
                        this.queue.remove(socket);
                        ((SocketProviderThread) this.writer).wake();
                        return;
                    }
                    SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                    ArrayBlockingQueue sendQueue = this.queue;
                    try {
                        if (!socket.isClosed()) {
                            // The length written is the value `MqttPacket.frame` returns, not the length
                            // passed in.
                            byteArray.length = android.support.v4.media.session.MqttPacket.frame(byteArray);
                            socket.getOutputStream().write(byteArray.arr, byteArray.offset, byteArray.length);
                            // Flushing after each write pushes the frame out at once instead of
                            // leaving it in a stream buffer.
                            socket.getOutputStream().flush();
                        } else {
                            try {
                                sendQueue.remove(socket);
                            } catch (Exception ignored) {
                            }
                            socketProviderThread.wake();
                        }
                    } catch (Exception e) {
                        try {
                            sendQueue.remove(socket);
                        } catch (Exception ignored) {
                        }
                        socketProviderThread.wake();
                        throw e;
                    }
                } else {
                    ((SocketProviderThread) this.writer).wake();
                }
                return;
            }
            // Mode 4 follows the same rebind-then-write steps as mode 0. It calls pauseReceiving
            // on the TcpReceiveThread3 instead of closing the old socket inline, and frames the
            // payload one of two ways before writing.
            default: {
                Socket socket = (Socket) this.queue.peek();
                int seq = this.sequence;
                int index = seq % 4;
                TcpReceiveThread3 receiveThread = ((TcpReceiveThread3[]) this.receivers)[index];
                Socket receiverSocket;
                if (receiveThread != null && socket != null && (receiveThread.paused || (receiverSocket = ((TcpReceiveThread3[]) this.receivers)[index].socket) == null || receiverSocket.isClosed() || (((TcpReceiveThread3[]) this.receivers)[index].socketId != seq && !socket.isClosed()))) {
                    try {
                        ((TcpReceiveThread3[]) this.receivers)[index].pauseReceiving();
                        ((TcpReceiveThread3[]) this.receivers)[index].changeSocket(socket, seq);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    if (socket.isClosed()) {
                        this.queue.remove(socket);
                        ((SocketProviderThread) this.writer).wake();
                        return;
                    }
                    SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                    ArrayBlockingQueue sendQueue = this.queue;
                    try {
                        // When the current signaling extension equals "504", FrameReader.encode
                        // gets the array and current length, and its return value becomes the new
                        // length. Otherwise the header below is put ahead of the payload.
                        if (StunProvider.getStunInfo2().getCurrentSignalingExtension().equals("504")) {
                            AppLog.logger.debug("Normal data length:  %s", byteArray.length);
                            // Assigning to byteArray.length changes the caller's object, so after
                            // send it no longer gives the original payload length. Mode 0's frame
                            // call does the same.
                            byteArray.length = FrameReader.encode(byteArray.arr, byteArray.length);
                            AppLog.logger.debug("HTTP data length:  %s", byteArray.length);
                        } else {
                            // header bytes, padded with random bytes, followed by a two-byte payload length
                            ByteArray header = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);
                            byte[] headerBytes = SIPProvider.getHeaderBytes();
                            // With a header length H of 0, nothing is copied and the header is
                            // just the two length bytes.
                            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                                // Copies min(H, headerBytes.length) bytes and fills positions from
                                // headerBytes.length up to H with random bytes. With H = 6, a
                                // 4-byte array fills bytes 0 to 3 and randomizes 4 and 5; an
                                // 8-byte array is cut to its first 6 bytes and nothing is
                                // randomized.
                                System.arraycopy(headerBytes, 0, header.arr, 0, headerBytes.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : headerBytes.length);
                                for (int length = headerBytes.length; length < StunProvider.getStunInfo2().getHeaderLength(); length++) {
                                    header.arr[length] = (byte) (DialerUtils.randomInt() & 255);
                                }
                            }
                            // The payload length is stored big-endian at offsets H and H+1; a
                            // 300-byte payload gives 0x01 then 0x2C. Only the low 16 bits are
                            // kept, so a length of 65536 is written as zero.
                            header.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((byteArray.length >> 8) & 255);
                            header.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (byteArray.length & 255);
                            header.length = StunProvider.getStunInfo2().getHeaderLength() + 2;
                            byteArray.prepend(header);
                        }
                        // By this point the framing has already changed byteArray. A socket found
                        // closed here drops the framed payload unwritten and wakes the writer.
                        if (!socket.isClosed()) {
                            socket.getOutputStream().write(byteArray.arr, byteArray.offset, byteArray.length);
                            socket.getOutputStream().flush();
                        } else {
                            try {
                                sendQueue.remove(socket);
                            } catch (Exception ignored) {
                            }
                            socketProviderThread.wake();
                        }
                    } catch (Exception e) {
                        try {
                            sendQueue.remove(socket);
                        } catch (Exception ignored) {
                        }
                        socketProviderThread.wake();
                        throw e;
                    }
                } else {
                    ((SocketProviderThread) this.writer).wake();
                }
                return;
            }
            // Modes 1 to 3 have one receiver, so seq % 1 is always 0 and the same receiver is
            // checked every time. Rebinding here also requires the queued connection's socket to
            // be connected.
            case 3: {
                SslConnection sslConnection = (SslConnection) this.queue.peek();
                int seq = this.sequence;
                int index = seq % 1;
                // The id mismatch is tested first. When the receiver has no connection, the null
                // test stops evaluation before its inner socket would be dereferenced.
                if (((SocketReceiveThread2[]) this.receivers)[index] != null && sslConnection != null && sslConnection.socket.isConnected() && ((((SocketReceiveThread2[]) this.receivers)[index].socketId != seq && !sslConnection.socket.isClosed()) || ((SocketReceiveThread2[]) this.receivers)[index].socketFailed || ((SslConnection) ((SocketReceiveThread2[]) this.receivers)[index].socket) == null || ((SslConnection) ((SocketReceiveThread2[]) this.receivers)[index].socket).socket.isClosed())) {
                    try {
                        SocketReceiveThread2 pausedThread = ((SocketReceiveThread2[]) this.receivers)[index];
                        AppLog.logger.debug("pauseReceiving()");
                        // Unlike mode 0, the receiver's old connection is not closed here. The
                        // receiver is only marked failed before changeSslSocket gives it the
                        // queued connection and seq.
                        pausedThread.socketFailed = true;
                        ((SocketReceiveThread2[]) this.receivers)[index].changeSslSocket(sslConnection, seq);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sslConnection != null) {
                    if (sslConnection.socket.isClosed()) {
                        this.queue.remove(sslConnection);
                        ((SocketProviderThread) this.writer).wake();
                        return;
                    }
                    // When ByteUtils.isDisabled returns true, the payload is skipped entirely:
                    // nothing is written, the queue is untouched and the writer is not woken.
                    if (!ByteUtils.isDisabled()) {
                        ArrayBlockingQueue sendQueue = this.queue;
                        SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                        try {
                            if (sslConnection.socket.isClosed()) {
                                try {
                                    sendQueue.remove(sslConnection);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                socketProviderThread.wake();
                            } else if (sslConnection.ready) {
                                sslConnection.write(byteArray.arr, byteArray.offset, byteArray.length);
                            } else {
                                socketProviderThread.wake();
                            }
                        } catch (Exception e) {
                            try {
                                sendQueue.remove();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            socketProviderThread.wake();
                            throw e;
                        }
                    }
                } else {
                    ((SocketProviderThread) this.writer).wake();
                }
                return;
            }
            // Same flow as mode 3, using PtlsConnection and changeConnection, but with no
            // isDisabled gate and no ready check. An open connection is written directly.
            case 1: {
                PtlsConnection ptlsConnection = (PtlsConnection) this.queue.peek();
                int seq = this.sequence;
                int index = seq % 1;
                if (((SocketReceiveThread2[]) this.receivers)[index] != null && ptlsConnection != null && ptlsConnection.socket.isConnected() && ((((SocketReceiveThread2[]) this.receivers)[index].socketId != seq && !ptlsConnection.socket.isClosed()) || ((SocketReceiveThread2[]) this.receivers)[index].socketFailed || ((PtlsConnection) ((SocketReceiveThread2[]) this.receivers)[index].socket) == null || ((PtlsConnection) ((SocketReceiveThread2[]) this.receivers)[index].socket).socket.isClosed())) {
                    try {
                        SocketReceiveThread2 pausedThread = ((SocketReceiveThread2[]) this.receivers)[index];
                        AppLog.logger.debug("pauseReceiving()");
                        pausedThread.socketFailed = true;
                        ((SocketReceiveThread2[]) this.receivers)[index].changeConnection(ptlsConnection, seq);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (ptlsConnection != null) {
                    if (ptlsConnection.socket.isClosed()) {
                        this.queue.remove(ptlsConnection);
                        ((SocketProviderThread) this.writer).wake();
                        return;
                    }
                    SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                    ArrayBlockingQueue sendQueue = this.queue;
                    try {
                        // The closed test runs again inside the try. If the socket closed since
                        // the check above, the payload is dropped and the writer woken without an
                        // exception.
                        if (ptlsConnection.socket.isClosed()) {
                            try {
                                sendQueue.remove(ptlsConnection);
                            } catch (Exception ignored) {
                            }
                            socketProviderThread.wake();
                        } else {
                            ptlsConnection.write(byteArray.arr, byteArray.offset, byteArray.length);
                        }
                    } catch (Exception e) {
                        try {
                            sendQueue.remove();
                        } catch (Exception ignored) {
                        }
                        socketProviderThread.wake();
                        throw e;
                    }
                } else {
                    ((SocketProviderThread) this.writer).wake();
                }
                return;
            }
            // Same as mode 1, using PlainTcpConnection and changeTcpSocket. The failure flag is
            // checked before the id mismatch.
            case 2: {
                PlainTcpConnection plainTcpConnection = (PlainTcpConnection) this.queue.peek();
                int seq = this.sequence;
                int index = seq % 1;
                SocketReceiveThread2 receiveThread = ((SocketReceiveThread2[]) this.receivers)[index];
                if (receiveThread != null && plainTcpConnection != null && (receiveThread.socketFailed || ((PlainTcpConnection) ((SocketReceiveThread2[]) this.receivers)[index].socket) == null || ((PlainTcpConnection) ((SocketReceiveThread2[]) this.receivers)[index].socket).socket.isClosed() || (((SocketReceiveThread2[]) this.receivers)[index].socketId != seq && !plainTcpConnection.socket.isClosed()))) {
                    try {
                        SocketReceiveThread2 pausedThread = ((SocketReceiveThread2[]) this.receivers)[index];
                        AppLog.logger.debug("pauseReceiving()");
                        pausedThread.socketFailed = true;
                        ((SocketReceiveThread2[]) this.receivers)[index].changeTcpSocket(plainTcpConnection, seq);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (plainTcpConnection != null) {
                    if (plainTcpConnection.socket.isClosed()) {
                        this.queue.remove(plainTcpConnection);
                        ((SocketProviderThread) this.writer).wake();
                        return;
                    }
                    SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                    ArrayBlockingQueue sendQueue = this.queue;
                    try {
                        if (plainTcpConnection.socket.isClosed()) {
                            try {
                                sendQueue.remove(plainTcpConnection);
                            } catch (Exception ignored) {
                            }
                            socketProviderThread.wake();
                        } else {
                            plainTcpConnection.write(byteArray.arr, byteArray.offset, byteArray.length);
                        }
                    } catch (Exception e) {
                        try {
                            sendQueue.remove();
                        } catch (Exception ignored) {
                        }
                        socketProviderThread.wake();
                        throw e;
                    }
                } else {
                    ((SocketProviderThread) this.writer).wake();
                }
                return;
            }
        }
    }

    /**
     * Reactivates the manager: clears paused, restarts sequence at 0, releases a held writer,
     * drops the queued connection without closing it and sets receiver socketIds to -1. The next
     * send then rebinds the selected receiver to whatever connection is queued by then.
     */
    public final void resume() {
        switch (this.mode) {
            case 0: {
                this.paused = false;
                this.sequence = 0;
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                // A writer that is held but not paused, or paused but not held, is left alone and
                // not notified.
                if (socketProviderThread.held && socketProviderThread.paused) {
                    socketProviderThread.held = false;
                    socketProviderThread.paused = false;
                    synchronized (socketProviderThread) {
                        socketProviderThread.notify();
                    }
                }
                this.queue.clear();
                // All four receivers are reset, so whichever one sequence % 4 selects on a later
                // send is rebound before its first use.
                for (int i = 0; i < 4; i++) {
                    SocketReceiveThread socketReceiveThread = ((SocketReceiveThread[]) this.receivers)[i];
                    if (socketReceiveThread != null) {
                        socketReceiveThread.socketId = -1;
                    }
                }
                AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
                return;
            }
            // Mode 4 runs the same steps on its TcpReceiveThread3 receivers.
            default: {
                this.paused = false;
                this.sequence = 0;
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                if (socketProviderThread.held && socketProviderThread.paused) {
                    socketProviderThread.held = false;
                    socketProviderThread.paused = false;
                    synchronized (socketProviderThread) {
                        socketProviderThread.notify();
                    }
                }
                this.queue.clear();
                for (int i = 0; i < 4; i++) {
                    TcpReceiveThread3 tcpReceiveThread3 = ((TcpReceiveThread3[]) this.receivers)[i];
                    if (tcpReceiveThread3 != null) {
                        tcpReceiveThread3.socketId = -1;
                    }
                }
                AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
                return;
            }
            // Mode 3 delegates to resumeSession, whose body matches the mode 1 and 2 branches
            // below.
            case 3:
                resumeSession();
                return;
            // Only receiver 0 exists in this mode, so it is the only one reset.
            case 1: {
                this.paused = false;
                this.sequence = 0;
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                if (socketProviderThread.held && socketProviderThread.paused) {
                    socketProviderThread.held = false;
                    socketProviderThread.paused = false;
                    synchronized (socketProviderThread) {
                        socketProviderThread.notify();
                    }
                }
                this.queue.clear();
                SocketReceiveThread2 receiveThread = ((SocketReceiveThread2[]) this.receivers)[0];
                if (receiveThread != null) {
                    receiveThread.socketId = -1;
                }
                AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
                return;
            }
            // Same single-receiver reset as mode 1.
            case 2: {
                this.paused = false;
                this.sequence = 0;
                SocketProviderThread socketProviderThread = (SocketProviderThread) this.writer;
                if (socketProviderThread.held && socketProviderThread.paused) {
                    socketProviderThread.held = false;
                    socketProviderThread.paused = false;
                    synchronized (socketProviderThread) {
                        socketProviderThread.notify();
                    }
                }
                this.queue.clear();
                SocketReceiveThread2 receiveThread = ((SocketReceiveThread2[]) this.receivers)[0];
                if (receiveThread != null) {
                    receiveThread.socketId = -1;
                }
                AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
                return;
            }
        }
    }
}
