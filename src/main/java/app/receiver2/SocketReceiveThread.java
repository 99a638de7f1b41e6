/*
 * Reads from a stream socket that changeSocket installs and hands each read to the SIPProvider.
 * run loops while both SIPProvider.isRunning and running hold, and nothing in this class sets
 * running, so it must be set before start. Whenever no open socket is installed or the last read
 * failed, run waits on this object's monitor. changeSocket stores a new socket, clears
 * socketFailed and notifies that monitor. Each read goes into one reused 2000-byte buffer, may
 * pass through the provider's header step, and is delivered only when non-empty.
 */
package app.receiver2;

import logging.AppLog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.Socket;
import java.net.SocketTimeoutException;

final public class SocketReceiveThread extends Thread
{
    public SIPProvider provider;
    public Socket  socket;
    /**
     * Set by run when a read on the installed socket fails and cleared by changeSocket; while it
     * is true, run waits instead of reading.
     */
    public volatile boolean   socketFailed;
    public int                socketId;
    public volatile boolean   running;

    public SocketReceiveThread(String myName)
    {
        super(myName);
    }

    /**
     * Runs entirely under this object's monitor, the same one run waits on, so the notify at the
     * end reaches a reader parked for a socket. Any open previous socket is closed first.
     */
    public final void changeSocket(Socket newSocket, int sockId)
    {
        synchronized (this)
        {
            AppLog.logger.info("changeSocket called from :  %s", sockId);

            if (socket != null && !socket.isClosed())
            {
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                socket = null;
            }

            try
            {
                Thread.sleep(5);
            }
            catch (Exception e)
            {
            }

            this.socket = newSocket;

            this.socketId = sockId;

            // Cleared together with the socket swap so the woken reader treats the new socket as
            // usable rather than waiting again.
            socketFailed = false;

            synchronized (this)
            {
                this.notify();
            }
            AppLog.logger.info("notified");
        }
    }

    @Override
    public final void run()
    {
        ByteArray buffer = new ByteArray(2000);

        while (SIPProvider.isRunning && running == true)
        {
            buffer.reset();
            Socket readSocket = null;

            try
            {
                if (socketFailed || socket == null || socket.isClosed())
                {
                    synchronized (this)
                    {
                        AppLog.logger.debug(" Socket closed.. going to wait");

                        // Checked again under the monitor: a socket changeSocket handed over since the check above notified no one.
                        if (socketFailed || socket == null || socket.isClosed())
                        {
                            this.wait();
                        }
                    }
                }

                AppLog.logger.debug(" Waiting to receive data");
                // Kept in a local so the catch below can compare it with whatever socket is
                // installed by then.
                readSocket = socket;
                int readBytes = android.support.v4.media.session.MqttPacket.read(readSocket.getInputStream(), buffer.arr, buffer.offset);
                buffer.length = readBytes;

                // When the STUN info reports a header length, the provider's header step runs
                // first; the check below then delivers only a non-empty remainder.
                if(StunProvider.getStunInfo2().getHeaderLength()>0)
                {
                    // strip the stream header before processing
                    provider.processHeader(buffer);
                }

                // A read that leaves no bytes is skipped, and the loop goes on to the next read.
                if(buffer.length>0)
                    provider.handleIncomingPacket(buffer);
            }
            catch (SocketTimeoutException ste)
            {
            }
            catch (ArrayIndexOutOfBoundsException ae)
            {
                // Treated as a failed socket, so the next pass waits for changeSocket instead of
                // reading.
                socketFailed = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Only a failure of the socket still installed counts: one that changeSocket closed and replaced leaves the new one to be read.
                synchronized (this)
                {
                    if (readSocket == socket)
                    {
                        socketFailed = true;
                    }
                }
            }
        }

        AppLog.logger.error(" OUT OF WHILE ");
    }
}
