/*
 * Runs one receive loop for a SIP connection whose type is fixed at construction: PTLS, plain TCP
 * or SSL. One of three change methods installs a connection of the matching class. It closes the
 * previous one, sets a 30-second read timeout, clears socketFailed, and then both interrupts and
 * notifies the thread. The loop reads into a 2000-byte buffer, runs header processing when a STUN
 * header length is set, and passes each read to the provider. A failed read closes that connection
 * and marks it failed if it is still installed, and the loop then waits for the next change call.
 * The shared socket field is an untyped Object, so the change method used must match
 * transportType.
 */
package app.receiver2;

import logging.AppLog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.connection.PlainTcpConnection;
import app.connection.PtlsConnection;
import app.connection.SslConnection;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SocketReceiveThread2 extends Thread {
    /**
     * Read once by run to pick its loop; the change method called must install the class that loop
     * casts to.
     */
    public final int transportType;
    public volatile boolean running;
    public volatile boolean socketFailed;
    /**
     * Volatile, so a connection swapped in by a change method is seen at the loop's next check.
     * Each loop casts it to its own transport class.
     */
    public volatile Object socket;
    public int socketId;
    /**
     * Separate from the thread name passed to super. The constructor never assigns it, so the exit
     * logs print whatever was set from outside.
     */
    public String label;

    public SIPProvider provider;

    /**
     * running starts false, so it has to be set true before start or run exits immediately.
     */
    public SocketReceiveThread2(String label, int transportType) {
        super(label);
        this.transportType = transportType;
    }

    /**
     * The current socket is cast before anything else. If it holds a connection of another class,
     * the ClassCastException escapes this method.
     */
    public void changeTcpSocket(PlainTcpConnection socket, int socketId) {
        AppLog.logger.debug("changeSocket called from :  %s", socketId);
        // Closing the old connection makes a read pending on it fail, so the loop stops using it.
        if ((PlainTcpConnection) this.socket != null) {

            try {
                ((PlainTcpConnection) this.socket).close();
            } catch (Exception ignored) {
            }
        }

        try {
            // This gives the receive thread about 5 ms to handle the closed socket's failure. If
            // its catch runs after the swap, it closes only the socket it read and leaves
            // socketFailed to the new one.
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned before the timeout and the flag reset, so the loop never sees socketFailed
        // cleared while the old connection is still installed.
        this.socket = socket;
        this.socketId = socketId;

        // After 30000 ms without data a read throws SocketTimeoutException. The loop logs it and
        // reads the same connection again.
        try {
            ((PlainTcpConnection) this.socket).socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.socketFailed = false;
        // Interrupting before notifying covers a thread that has checked the socket but not yet
        // entered wait. Its interrupt status stays set, so the later wait throws
        // InterruptedException at once, and the loop re-checks with the new connection.
        this.interrupt();
        synchronized (this) {
            this.notify();
        }

    }

    /**
     * Same sequence for an SslConnection; the timeout is set on its socket field.
     */
    public void changeSslSocket(SslConnection socket, int socketId) {
        AppLog.logger.debug("changeSocket called from :  %s", socketId);
        if ((SslConnection) this.socket != null) {

            try {
                ((SslConnection) this.socket).close();
            } catch (Exception ignored) {
            }
        }

        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.socket = socket;
        this.socketId = socketId;

        try {
            ((SslConnection) this.socket).socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.socketFailed = false;
        this.interrupt();
        synchronized (this) {
            this.notify();
        }

    }

    /**
     * Same sequence for a PtlsConnection, whose timeout is set through its own setSoTimeout.
     */
    public void changeConnection(PtlsConnection socket, int socketId) {
        AppLog.logger.debug("changeSocket called from :  %s", socketId);
        if ((PtlsConnection) this.socket != null) {

            try {
                ((PtlsConnection) this.socket).close();
            } catch (Exception ignored) {
            }
        }

        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.socket = socket;
        this.socketId = socketId;

        try {
            ((PtlsConnection) this.socket).setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.socketFailed = false;
        this.interrupt();
        synchronized (this) {
            this.notify();
        }

    }

    @Override
    public void run() {
        // 0 reads a PtlsConnection, 1 a PlainTcpConnection, any other value an SslConnection
        switch (this.transportType) {
            case 0:

                // Reused for every read; reset clears it before each attempt.
                ByteArray ptlsBuffer = new ByteArray(2000);

                while (SIPProvider.isActive && this.running) {
                    ptlsBuffer.reset();
                    // The read, the close and the failure test all use this snapshot. Comparing it
                    // with the field in a catch shows whether a change method replaced the
                    // connection meanwhile.
                    Object readSocket = this.socket;

                    try {
                        if (!this.socketFailed && this.socket != null && !((PtlsConnection) this.socket).socket.isClosed()) {

                            // The value returned by read becomes the packet length passed to the
                            // provider.
                            ptlsBuffer.length = ((PtlsConnection) readSocket).read(ptlsBuffer.arr);
                            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                                this.provider.processHeader(ptlsBuffer);
                            }

                            this.provider.handleIncomingPacket(ptlsBuffer);
                            // Skips the wait, so a working connection is read again straight away.
                            continue;
                        }

                        // The condition is not re-checked under the lock. A change method's
                        // interrupt still ends this wait even if its notify came before the wait
                        // started.
                        synchronized (this) {
                            AppLog.logger.debug(" Socket closed.. going to wait", new Object[0]);
                            this.wait();
                        }
                    } catch (SocketTimeoutException e) {
                        // A timeout keeps the connection; the next pass simply reads again.
                        AppLog.logger.debug(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                    } catch (InterruptedException e) {
                        // An interrupted wait is the normal wake-up from a change method; the next
                        // pass checks the new connection.
                        AppLog.logger.debug(" SIPRecvThreadTCP->InterruptedException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                    } catch (SocketException e) {
                        AppLog.logger.error(" SIPRecvThreadTCP->SocketException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        // Any other failure closes the socket read, and marks it failed while it is
                        // still the one installed (a change method may have swapped it since). The
                        // loop then waits for a change method.
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        // Closes the snapshot that failed, even if a newer connection is already
                        // installed; close errors are ignored.
                        try {
                            ((PtlsConnection) readSocket).close();
                        } catch (Exception ignored) {
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Index errors in the read or the provider are handled like socket
                        // failures.
                        AppLog.logger.error(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        try {
                            ((PtlsConnection) readSocket).close();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception e) {
                        // Any other exception, including a ClassCastException from a mismatched
                        // connection class, also marks the connection failed and closes it.
                        AppLog.logger.error(" SIPRecvThreadTCP->Exception: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        try {
                            ((PtlsConnection) readSocket).close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                AppLog.logger.error("Closing thread  %s", this.label);
                break;
            case 1:

                // Mirrors the PTLS loop for PlainTcpConnection, reading through its own read
                // method.
                ByteArray tcpBuffer = new ByteArray(2000);

                while (SIPProvider.isActive && this.running) {
                    tcpBuffer.reset();
                    // Snapshot compared with the field in the catches below, as in the PTLS loop.
                    Object readSocket = this.socket;

                    try {
                        // The connection is usable only when it is not marked failed, not null,
                        // and its underlying socket is open.
                        if (!this.socketFailed && this.socket != null && !((PlainTcpConnection) this.socket).socket.isClosed()) {

                            tcpBuffer.length = ((PlainTcpConnection) readSocket).read(tcpBuffer.arr);
                            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                                this.provider.processHeader(tcpBuffer);
                            }

                            this.provider.handleIncomingPacket(tcpBuffer);
                            continue;
                        }

                        // Reached when the check fails; the next change call's interrupt or notify
                        // ends the wait.
                        synchronized (this) {
                            AppLog.logger.debug(" Socket closed.. going to wait", new Object[0]);
                            this.wait();
                        }
                    } catch (SocketTimeoutException e) {
                        // A 30-second timeout is not a failure; the same connection is read again.
                        AppLog.logger.debug(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                    } catch (InterruptedException e) {
                        AppLog.logger.debug(" SIPRecvThreadTCP->InterruptedException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                    } catch (SocketException e) {
                        AppLog.logger.error(" SIPRecvThreadTCP->SocketException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        // Marks failure only if no change method has swapped the connection since
                        // the snapshot.
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        try {
                            ((PlainTcpConnection) readSocket).close();
                        } catch (Exception ignored) {
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Handled the same as a socket error: marked failed if still installed,
                        // then closed.
                        AppLog.logger.error(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        try {
                            ((PlainTcpConnection) readSocket).close();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception e) {
                        // Catch-all for the TCP loop, with the same mark-and-close handling.
                        AppLog.logger.error(" SIPRecvThreadTCP->Exception: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        try {
                            ((PlainTcpConnection) readSocket).close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                AppLog.logger.error("Closing thread  %s", this.label);
                break;
            default:

                // SSL loop, used for every transportType other than 0 and 1.
                ByteArray sslBuffer = new ByteArray(2000);

                while (SIPProvider.isActive && this.running) {
                    sslBuffer.reset();
                    Object readSocket = this.socket;

                    try {
                        // Same usability check as the other loops, cast to SslConnection.
                        if (!this.socketFailed && this.socket != null && !((SslConnection) this.socket).socket.isClosed()) {

                            sslBuffer.length = ((SslConnection) readSocket).read(sslBuffer.arr);
                            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                                this.provider.processHeader(sslBuffer);
                            }

                            this.provider.handleIncomingPacket(sslBuffer);
                            continue;
                        }

                        // Waits until changeSslSocket interrupts or notifies.
                        synchronized (this) {
                            AppLog.logger.debug(" Socket closed.. going to wait", new Object[0]);
                            this.wait();
                        }
                    } catch (SocketTimeoutException e) {
                        // A read timeout on the SSL connection is logged and the read retried.
                        AppLog.logger.debug(" SIPRecvThreadSSL->SocketTimeoutException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                    } catch (InterruptedException e) {
                        AppLog.logger.debug(" SIPRecvThreadSSL->InterruptedException: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                    } catch (Exception e) {
                        // Unlike the other two loops, this loop has no separate SocketException or
                        // index branch: every other exception lands here.
                        AppLog.logger.error(" SIPRecvThreadSSL->Exception: for Socket: " + this.socket + " Exception: " + e, new Object[0]);
                        if (readSocket == this.socket) {
                            this.socketFailed = true;
                        }

                        try {
                            ((SslConnection) readSocket).close();
                        } catch (Exception closeError) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached when SIPProvider.isActive or running becomes false.
                AppLog.logger.error("Closing thread  %s", this.label);
        }

    }
}
