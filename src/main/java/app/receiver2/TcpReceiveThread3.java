/*
 * Reads framed signalling from a TCP socket that other code hands over through changeSocket. The
 * thread starts paused; run waits on its own monitor while paused or while it has no open socket,
 * and changeSocket installs a socket, clears paused and notifies. With signalling extension "504",
 * FrameReader reads each frame; otherwise it reads header bytes, a two-byte big-endian length and
 * a payload, decoding the payload only for protocolType 103. socketOk, and whether the socket read
 * from is still installed, decide in the finally block whether to close it and call
 * reconnectHandler.createTCPSocket(). pauseReceiving and closeReceiver clear socketOk before
 * closing.
 */
package app.receiver2;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import logging.AppLog;
import app.transport.TcpSocketManager;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiveThread3 extends Thread {
    public final SIPProvider provider;
    public final TcpSocketManager reconnectHandler;
    public Socket socket = null;
    /**
     * Stored from changeSocket; in this class it is only logged.
     */
    public int socketId = -1;
    public volatile boolean paused;
    public volatile boolean running;
    /**
     * While true, a pass ending on the installed socket closes it and asks for a new one. It is
     * cleared just before each deliberate close and set true again once a socket is handed over.
     */
    public boolean socketOk = true;

    public TcpReceiveThread3(SIPProvider provider, String name, TcpSocketManager socketManager) {
        super(name);
        this.provider = provider;
        reconnectHandler = socketManager;
        AppLog.logger.info(" new SIPRecvThreadTCP() : " + " %s", name);
        paused = true;
        running = true;
    }


    /**
     * The whole body holds this monitor, so it cannot fall between the reader's guarded check and
     * its wait(). Closing the old socket with socketOk false keeps the reader's resulting failure
     * from requesting another socket.
     */
    public final void changeSocket(Socket s, int sid) {
        synchronized (this) {
            AppLog.logger.info("changeSocket called from : " + " %s", sid);

            if (socket != null && !socket.isClosed()) {
                socketOk = false;
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            // A 5 ms gap between closing the old socket and installing the new one; an interrupted
            // sleep is ignored.
            try {
                Thread.sleep(5);
            } catch (Exception e) {

            }

            socket = s;

            socketId = sid;

            paused = false;
            // Re-entering the monitor already held; the notify wakes the reader if it is in
            // wait().
            synchronized (this) {
                notify();
            }
            socketOk = true;
            AppLog.logger.info("notified", new Object[]{});
        }
    }

    /**
     * The reader's pending read fails on the closed socket. Since socket is then null and no
     * longer the one it read, it neither pauses nor reconnects, and it waits on the next pass
     * until changeSocket.
     */
    public final void pauseReceiving() {
        AppLog.logger.info("pauseReceiving()", new Object[]{});
        paused = true;
        if (socket != null && !socket.isClosed()) {
            socketOk = false;
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Clears running, closes the socket, then both notifies and interrupts, so a reader in wait()
     * wakes, sees running false and leaves the loop.
     */
    public final void closeReceiver() {
        AppLog.logger.info("closeReceiver()", new Object[]{});
        running = false;
        if (socket != null && !socket.isClosed()) {
            socketOk = false;
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        synchronized (this) {
            notify();
        }
        interrupt();
    }

    @Override
    public final void run() {
        ByteArray data = new ByteArray(2000);
        while (SIPProvider.isRunning && running) {
            data.reset();
            Socket readSocket = null;

            try {
                if (paused || socket == null || socket.isClosed()) {
                    synchronized (this) {
                        AppLog.logger.debug(" Socket closed.. going to wait", new Object[]{});
                        // Checked again under the monitor: a socket changeSocket handed over since the check above notified no one.
                        if (paused || socket == null || socket.isClosed()) {
                            wait();
                        }
                    }
                }

                AppLog.logger.debug(" Waiting to receive data", new Object[]{});

                // The socket is taken once per pass. Comparing it with socket later tells whether
                // changeSocket or pauseReceiving replaced it during the read.
                readSocket = socket;
                int length;
                if (StunProvider.getStunInfo2().getCurrentSignalingExtension().equals("504")) {
                    // FrameReader fills data.arr and returns the frame length; this branch does no
                    // decoding.
                    length = FrameReader.readFrame(readSocket.getInputStream(), data.arr);
                    data.length = length;
                } else {
                    int readBytes = 0;
                    while (readBytes < StunProvider.getStunInfo2().getHeaderLength()) {
                        int read_now = readSocket.getInputStream().read(data.arr, readBytes, StunProvider.getStunInfo2().getHeaderLength() - readBytes);
                        readBytes += read_now;
                        if (read_now < 0) {
                            throw new Exception(" Invalid data read : read " + read_now + " Bytes out of " + StunProvider.getStunInfo2().getHeaderLength());
                        }
                    }

                    // The length is read at offset 0, overwriting the header bytes just read; an ended stream throws EOFException.
                    new DataInputStream(readSocket.getInputStream()).readFully(data.arr, 0, 2);
                    // two-byte big-endian payload length
                    length = (data.arr[0] & 255) << 8;
                    length += data.arr[1] & 255;
                    data.reset();
                    // Rejects lengths beyond the buffer before reading; for example, bytes 0x08,
                    // 0x00 give 2048, which exceeds 2000.
                    if (length > data.arr.length - data.offset) {
                        throw new Exception(" Invalid frame length : " + length + " exceeds buffer size " + (data.arr.length - data.offset));
                    }
                    readBytes = 0;
                    while (readBytes < length) {
                        int read_now = readSocket.getInputStream().read(data.arr, readBytes, length - readBytes);
                        readBytes += read_now;
                        if (read_now < 0) {
                            throw new Exception(" Invalid data read : read " + read_now + " Bytes out of " + length);
                        }
                    }

                    data.length = length;
                    // Only protocol type 103 is decoded; other frames are passed on as received.
                    if (DialerService.protocolType == 103) {
                        data.length = ByteUtils.decode(data.arr, data.offset, data.length);
                    }
                }

                socketOk = true;

                if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                    provider.processHeader(data);
                }
                // A zero-length frame still reaches processHeader but skips handleIncomingPacket.
                if (length > 0) {
                    provider.handleIncomingPacket(data);
                }
            } catch (SocketTimeoutException t) {
                // A read timeout keeps socketOk true, so the finally closes the installed socket
                // and requests a new one.
                socketOk = true;
            } catch (ArrayIndexOutOfBoundsException a) {
                // Stops reading until changeSocket supplies a socket; with socketOk true, the
                // finally also requests one.
                paused = true;
                socketOk = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Leaves socketOk unchanged, so a reconnect happens only if it was already true. A
                // socket that changeSocket closed and replaced leaves the new one to be read.
                if (readSocket == socket) paused = true;
            } finally {
                // drop the current socket and ask for a fresh one
                if (reconnectHandler != null && socketOk && readSocket == socket) {
                    // This runs after every pass, successful ones included. A pass that delivered
                    // a frame sets socketOk true, so it too closes the socket and requests a new
                    // one when the socket is still installed.
                    try {
                        if (socket != null && !socket.isClosed())
                            socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached only when a handler exists, socketOk is true and the socket read is still installed.
                    AppLog.logger.error("Requesting to create new socket", new Object[]{});
                    reconnectHandler.createTCPSocket();
                }
            }
        }
        // Reached when running or SIPProvider.isRunning is false.
        AppLog.logger.error( " OUT OF WHILE ", new Object[]{});
    }
}
