/*
 * Reads framed signalling from a TlsConnection installed with changeSocket. The thread starts with
 * reconnecting true, so run waits on its monitor until changeSocket supplies a connection, gives
 * it a 60-second read timeout, clears reconnecting, then interrupts and notifies. Each frame is
 * header bytes, a two-byte big-endian length and a payload, passed without decoding to
 * processHeader and handleIncomingPacket. Read timeouts and interrupts are only logged and the
 * next pass reads again; any other error on the installed connection sets reconnecting and closes
 * it.
 */
package app.receiver2;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.AppLog;
import app.connection.TlsConnection;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class TlsReceiveThread extends Thread {
    public final SIPProvider provider;
    public boolean running;
    public String name = "";
    /**
     * volatile, so the reader sees a connection installed by changeSocket on another thread.
     */
    public volatile TlsConnection socket = null;
    public int socketId = -1;
    /**
     * Set true when a pass starts reading and false when the loop waits or ends; exceptions leave
     * it unchanged.
     */
    public boolean receiving;
    /**
     * While true, each pass waits on this thread's monitor for changeSocket.
     */
    public volatile boolean reconnecting;

    public TlsReceiveThread(SIPProvider sipProvider, String s) {
        super(s);
        provider = sipProvider;
        AppLog.logger.info(" new SIPRecvThreadPTLS() : " + " %s", s);
        reconnecting = true;
        name = s;
        running = true;
        receiving = false;
    }


    /**
     * The old connection is closed, with errors ignored, before the new one is installed. The
     * reader's failure on the old one may set reconnecting during the 5 ms sleep; clearing
     * reconnecting afterwards undoes that.
     */
    public final void changeSocket(TlsConnection s, int sid) {
        AppLog.logger.info("changeSocket called from : " + " %s", sid);
        if (socket != null) {

            try {
                socket.close();
            } catch (Exception e) {
            }

        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket = s;
        socketId = sid;

        try {
            // Timeout on the underlying socket: a silent connection throws SocketTimeoutException
            // every 60 s, which is logged without closing it.
            socket.socket.setSoTimeout(60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reconnecting = false;

        // Also covers a change made between the reader's check and its wait(): a pending interrupt
        // makes wait() throw InterruptedException at once, and the next pass finds the new
        // connection.
        interrupt();
        synchronized (this) {
            notify();
        }
        AppLog.logger.info("changeSocket call finished : ", new Object[]{});
    }

    @Override
    public final void run() {

        ByteArray data = new ByteArray(2000);
        while (SIPProvider.isRunning && running) {
            data.reset();
            TlsConnection readSocket = null;
            try {
                if (reconnecting || socket == null || socket.socket.isClosed()) {
                    synchronized (this) {
                        AppLog.logger.debug(" Socket closed.. going to wait", new Object[]{});
                        receiving = false;
                        // No condition is rechecked here; the interrupt sent by changeSocket ends
                        // a wait() that begins after the change.
                        wait();
                    }
                }

                AppLog.logger.debug(" Waiting to receive data", new Object[]{});

                // The connection is taken once per pass; the catches compare it with socket to see
                // whether changeSocket replaced it meanwhile.
                readSocket = socket;
                receiving = true;
                int readBytes = 0;
                while (readBytes < StunProvider.getStunInfo2().getHeaderLength()) {
                    int packLength = readSocket.read(data.arr, readBytes, StunProvider.getStunInfo2().getHeaderLength() - readBytes);
                    readBytes += packLength;
                    // A closed stream during the header throws here.
                    if (packLength < 0) {
                        throw new Exception(" Invalid data read : read " + packLength + " Bytes out of " + StunProvider.getStunInfo2().getHeaderLength());
                    }
                }

                readBytes = 0;
                // Length bytes land at indexes 0 and 1, over the header bytes just read, and may
                // arrive in separate reads.
                while (readBytes < 2) {
                    int packLength = readSocket.read(data.arr, readBytes, 2 - readBytes);
                    readBytes += packLength;
                    if (packLength < 0) {
                        throw new Exception(" Invalid data read : read " + packLength + " Bytes out of 2");
                    }
                }
                // two-byte big-endian payload length
                int length = (data.arr[0] & 255) << 8;
                length += data.arr[1] & 255;
                data.reset();
                // Rejects lengths beyond the buffer before reading; for example, 0x08, 0x00 gives
                // 2048, which exceeds 2000.
                if (length > data.arr.length - data.offset) {
                    throw new Exception(" Invalid frame length : " + length + " exceeds buffer size " + (data.arr.length - data.offset));
                }

                readBytes = 0;
                while (readBytes < length) {
                    int packLength = readSocket.read(data.arr, readBytes, length - readBytes);
                    readBytes += packLength;
                    if (packLength < 0) {
                        throw new Exception(" Invalid data read : read " + packLength + " Bytes out of " + length);
                    }
                }

                data.length = length;

                if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                    provider.processHeader(data);
                }

                // Zero-length frames reach processHeader only.
                if (length > 0) provider.handleIncomingPacket(data);
            } catch (SocketTimeoutException t) {
                String text = " SIPRecvThreadTCP->SocketTimeoutException: " +
                        "for Socket: " + socket +
                        " Exception: " + t;
                // The connection stays open and reconnecting is untouched, so the next pass starts
                // a new frame read on it.
                AppLog.logger.info(text, new Object[]{});
            } catch (InterruptedException i) {
                String text = " SIPRecvThreadTCP->InterruptedException: " +
                        "for Socket: " + socket +
                        " Exception: " + i;
                // Usually follows changeSocket's interrupt; the next pass then reads from the new
                // connection.
                AppLog.logger.info(text, new Object[]{});
            } catch (SocketException s) {
                String text = " SIPRecvThreadTCP->SocketException: " +
                        "for Socket: " + socket +
                        " Exception: " + s;
                AppLog.logger.error(text, new Object[]{});
                // Any socket or other error on the connection still installed parks the loop until
                // changeSocket supplies a new one; one that changeSocket closed and replaced leaves
                // the new one to be read.
                if (readSocket == socket) reconnecting = true;
                try {
                    // Closes the connection that failed, even if changeSocket has already replaced
                    // it.
                    readSocket.close();
                } catch (Exception e) {
                }
            } catch (ArrayIndexOutOfBoundsException a) {
                String text = " SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: " +
                        "for Socket: " + socket +
                        " Exception: " + a;
                AppLog.logger.error(text, new Object[]{});
                if (readSocket == socket) reconnecting = true;
                try {
                    readSocket.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                String text = " SIPRecvThreadTCP->Exception: " +
                        "for Socket: " + socket +
                        " Exception: " + e;
                AppLog.logger.error(text, new Object[]{});
                if (readSocket == socket) reconnecting = true;
                try {
                    readSocket.close();
                } catch (Exception e1) {
                }
            }
        }
        // Cleared once the loop ends because running or SIPProvider.isRunning is false.
        receiving = false;

        AppLog.logger.error("Closing thread  %s", name);
    }

}
