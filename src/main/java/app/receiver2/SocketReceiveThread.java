package app.receiver2;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads messages from a TCP socket. On failure it marks socketFailed and waits until changeSocket
 * installs another socket.
 */
final public class SocketReceiveThread extends Thread
{
    public SIPProvider provider;
    public Socket  socket;
    public volatile boolean   socketFailed;
    public int                socketId;
    public volatile boolean   running;

    /**
     * Running starts false, and provider starts unset. The loop does nothing unless both are set
     * before start.
     */
    public SocketReceiveThread(String myName)
    {
        super(myName);
    }

    /**
     * The nested synchronized block re-enters the same monitor. The notify wakes the reader
     * waiting for a socket, and socketFailed is cleared so that reader proceeds.
     */
    public final void changeSocket(Socket newSocket, int sockId)
    {
        synchronized (this)
        {
            w6.a_2.a.n("changeSocket called from :  %s", sockId);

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

            socketFailed = false;

            synchronized (this)
            {
                this.notify();
            }
            w6.a_2.a.n("notified");
        }
    }

    @Override
    public final void run()
    {
        ByteArray buffer = new ByteArray(2000);

        while (SIPProvider.isRunning && running == true)
        {
            buffer.reset();

            try
            {
                if (socketFailed || socket == null || socket.isClosed())
                {
                    synchronized (this)
                    {
                        w6.a_2.a.h(" Socket closed.. going to wait");

                        this.wait();
                    }
                }

                w6.a_2.a.h(" Waiting to receive data");
                int readBytes = android.support.v4.media.session.f_2.D(socket.getInputStream(), buffer.arr, buffer.offset);
                buffer.length = readBytes;

                // The stream header is stripped only when the configured header length is
                // positive. Empty results are not processed.
                if(StunProvider.getStunInfo2().getHeaderLength()>0)
                {
                    // strip the stream header before processing
                    provider.stripStreamHeader(buffer);
                }

                if(buffer.length>0)
                    provider.processMessage(buffer);
            }
            catch (SocketTimeoutException ste)
            {
            }
            catch (ArrayIndexOutOfBoundsException ae)
            {
                // Index errors and other failures both mark the socket failed, so the next pass
                // waits instead of reading again.
                socketFailed = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                socketFailed = true;
            }
        }

        w6.a_2.a.e(" OUT OF WHILE ");
    }
}
