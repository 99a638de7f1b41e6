/*
 * Reads packets from a plain Socket with a PacketBuilder and passes them to the SIP provider. The
 * loop waits on this object whenever there is no socket, the socket is closed, or the last read
 * failed. changeSocket closes the old socket, installs the new one, clears socketFailed and
 * notifies. Read errors set socketFailed, which sends the loop back to waiting until the next
 * changeSocket. The packetBuilder, provider and running fields are set from outside and are used
 * directly by run.
 */
package app.receiver2;

import logging.AppLog;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SSHReceiveThread extends Thread {
    public PacketBuilder packetBuilder;
    public Socket socket;
    public int socketId;
    public volatile boolean running;
    public volatile boolean socketFailed;

    public SIPProvider provider;


    /**
     * Only sets the thread name; running stays false, so run ends after its initial sleep unless
     * running is set before start.
     */
    public SSHReceiveThread(String name) {
        super(name);
    }

    /**
     * Synchronized on this, so the inner block re-enters the same lock. The 5 ms pause
     * happens while holding that lock. Unlike SocketReceiveThread2, this neither interrupts the
     * thread nor sets a read timeout.
     */
    public final void changeSocket(Socket socket, int socketId) {
        synchronized (this) {
            AppLog.logger.debug("changeSocket called from :  %s", socketId);

            // Closing the old socket makes a read blocked on it throw, so run's catch sets
            // socketFailed before the new socket is installed.
            if (this.socket != null && !this.socket.isClosed()) {
                try {
                    this.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.socket = null;
            }

            try {
                // The pause gives that failing read time to set socketFailed before the flag is
                // cleared below, while this method still holds the monitor.
                Thread.sleep(5L);
            } catch (Exception ignored) {
            }

            this.socket = socket;

            this.socketId = socketId;
            this.socketFailed = false;
            // notify needs the monitor, which the outer block already holds; it wakes run if it is
            // parked in wait.
            synchronized (this) {
                this.notify();
            }

            AppLog.logger.debug("notified", new Object[0]);
        }
    }

    @Override
    public final void run() {
        ByteArray buffer = new ByteArray(2000);

        try {
            // Delays the first check by 200 ms; an interrupt here is printed and the loop starts
            // anyway.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (SIPProvider.isActive && this.running) {
            buffer.reset();

            try {
                // The wait is entered once per pass. If the thread is woken while the socket is
                // still null, the read below throws a NullPointerException. The catch-all then
                // sets socketFailed, and the next pass waits again.
                if (this.socketFailed || this.socket == null || this.socket.isClosed()) {
                    synchronized (this) {
                        AppLog.logger.info(" Socket closed.. going to wait", new Object[0]);
                        // Checked again under the monitor: a socket changeSocket handed over since the check above notified no one.
                        if (this.socketFailed || this.socket == null || this.socket.isClosed()) {
                            this.wait();
                        }
                    }
                }

                AppLog.logger.info(" Waiting to receive data", new Object[0]);
                buffer.reset();
                // the length read here decides delivery, even if header processing changes buffer.length
                int received = buffer.length = this.packetBuilder.readPacket(this.socket.getInputStream(), buffer.arr, buffer.offset);

                // Header processing runs only when the STUN info reports a positive header length.
                if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                    this.provider.processHeader(buffer);
                }

                // A zero or negative read result is dropped, so the buffer is not delivered.
                if (received > 0) {
                    this.provider.handleIncomingPacket(buffer);
                }
            } catch (SocketTimeoutException e) {
            } catch (ArrayIndexOutOfBoundsException e) {
                // Index errors mark the socket failed without printing a trace; the next pass then
                // waits for changeSocket.
                this.socketFailed = true;
            } catch (Exception e) {
                e.printStackTrace();
                this.socketFailed = true;
            }
        }

        // Reached once SIPProvider.isActive or running turns false.
        AppLog.logger.error(" OUT OF WHILE ", new Object[0]);
    }
}
