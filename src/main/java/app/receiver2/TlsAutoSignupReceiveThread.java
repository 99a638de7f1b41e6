/*
 * Reads from the auto-signup PtlsConnection and passes every read to the provider while
 * SIPProvider.isRunning and running hold. Reads time out after 3 seconds, so the flags are
 * rechecked regularly. On an IOException, if the underlying socket is no longer open and
 * connected, run builds a new connection to the signup server and stores it in the provider. It
 * then installs that connection through changeSocket, which closes the old one.
 */
package app.receiver2;

import logging.AppLog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.connection.PtlsConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;

final public class TlsAutoSignupReceiveThread extends Thread {
    public final SIPProvider provider;
    public volatile boolean running;
    public volatile PtlsConnection socket = null;
    public String name = "";

    public TlsAutoSignupReceiveThread(SIPProvider provider, PtlsConnection socket) {
        this.provider = provider;

        AppLog.logger.info(" new SIPRecvThreadPTLS() :  %s", "TLSAutoSignupReceiver");

        this.socket = socket;

        try {
            this.socket.setSoTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        name = "TLSAutoSignupReceiver";
        running = true;
    }

    /**
     * Sets the new connection's timeout, closes the previous connection and interrupts the reader.
     * When run calls this during a reconnect, the interrupt only sets the thread's own interrupt
     * flag.
     */
    public final void changeSocket(PtlsConnection newSocket, String method) {
        AppLog.logger.info("changeSocket called from :  %s", method);
        PtlsConnection oldSocket = socket;
        socket = newSocket;
        try {
            socket.setSoTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception e) {
                AppLog.logger.error("In " + name + " Could not close Socket");
            }
        }
        interrupt();
        AppLog.logger.info("Socket changing Done");
    }

    @Override
    public final void run()
    {
        ByteArray buffer = new ByteArray(2000);

        while (SIPProvider.isRunning && running == true) {
            buffer.reset();
            int length = 0;
            try {
                if (socket != null) {
                    // One read per pass; the returned count becomes the buffer length handed to
                    // the provider.
                    length = socket.read(buffer.arr);
                    buffer.length = length;
                    provider.handleIncomingPacket(buffer);
                } else {
                    // With no connection, the loop logs this and goes round again at once without
                    // waiting.
                    AppLog.logger.error("In " + name + " socket is null in SIPProvider");
                }
            } catch (SocketTimeoutException ste) {
            } catch (Exception ex) {
                AppLog.logger.error("In " + name + " AutoSignupRecvThreadTLS->Exception: " + ex.getMessage());

                ex.printStackTrace();
                if (ex instanceof IOException) {
                    // reconnect only when the current connection is gone
                    if (socket.socket != null && !socket.socket.isClosed() && socket.socket.isConnected()) {

                    } else if (running) {
                        // If connecting fails, the thread keeps its old connection, and the next
                        // IOException on it leads to another attempt.
                        try {
                            provider.autoSignupConnection = new PtlsConnection();
                            provider.autoSignupConnection.connect(SIPProvider.signupServerAddress);
                            changeSocket(provider.autoSignupConnection, "IOException");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        AppLog.logger.error("Closing thread  %s", name);
    }
}
