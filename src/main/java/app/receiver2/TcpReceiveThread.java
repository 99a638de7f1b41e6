package app.receiver2;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.EOFException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads length-prefixed packets from a TCP socket and passes each to the provider until the
 * provider stops or this thread's running flag is cleared.
 */
final public class TcpReceiveThread extends Thread
{
    public final SIPProvider provider;
    public volatile Socket    socket         = null;
    public volatile boolean   running        = false;
    public String            name           = "";
    
    public TcpReceiveThread(SIPProvider provider, String myName, Socket socket)
    {
        this.provider = provider;

        w6.a_2.a.n(" new SIPRecvThreadTCP() :  %s", myName);

        this.socket = socket;

        try {
            // A one-second read timeout wakes the loop regularly so it can recheck the running
            // flags. Timeouts are swallowed in run.
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        name = myName;
        running = true;
    }

    /**
     * The new socket gets the same timeout before the old one is closed. The interrupt wakes the
     * reader so its next pass uses the new socket.
     */
    public synchronized final void changeSocket(Socket newSocket)
    {
        w6.a_2.a.n("changeSocket called from :  %s", "");
        Socket oldSocket = socket;
        socket = newSocket;
        try
        {
            this.socket.setSoTimeout(1000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (oldSocket != null)
        {
            try
            {
                oldSocket.close();
            }
            catch (Exception e)
            {
                w6.a_2.a.e("In " + name + " Could not close Socket");
            }
        }
        interrupt();
    }

    /**
     * Running is cleared first so the loop exits once the close or interrupt unblocks it. The
     * short sleep gives the reader time to leave.
     */
    final public void shutdown()
    {
        running = false;
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        interrupt();
        
        try
        {
            Thread.sleep(100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void run()
    {
        processincomingmesages:
        {
            ByteArray buffer    = new ByteArray(2000);
        
            running = true;
            
            while(SIPProvider.isRunning && running == true)
            {
                buffer.reset();
                try
                {
                    if(socket==null||socket.isClosed())
                    {
                        w6.a_2.a.e("In " + name + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                        // Leaves the labeled block, which ends the thread. The socket is not
                        // reopened here.
                        break processincomingmesages;
                    }
                    int readTotal = 0;
                    // The header length comes from the current STUN info. The header bytes are
                    // read into the buffer and then overwritten.
                    while (readTotal < StunProvider.getStunInfo2().getHeaderLength())
                    {
                        int readBytes = socket.getInputStream().read(buffer.arr, readTotal, StunProvider.getStunInfo2().getHeaderLength()-readTotal);
                        readTotal += readBytes;
                    }
                    // getLength
                    socket.getInputStream().read(buffer.arr, 0, 2);
                    // Two-byte big-endian length. For example, bytes 0x01 0x2C give 300.
                    int packetLength = ((buffer.arr[0] & 0xFF) << 8) | (buffer.arr[1] & 0xFF);
                    buffer.reset();
                    // An oversized packet is read off in chunks of at most the buffer size and
                    // dropped. This keeps the stream aligned on the next header.
                    if (packetLength > buffer.arr.length)
                    {
                        w6.a_2.a.e("In " + name + " packet length " + packetLength + " exceeds buffer size, discarding packet");
                        readTotal = 0;
                        while (readTotal < packetLength)
                        {
                            int readBytes = socket.getInputStream().read(buffer.arr, 0, Math.min(buffer.arr.length, packetLength - readTotal));
                            if (readBytes < 0)
                            {
                                throw new EOFException();
                            }
                            readTotal += readBytes;
                        }
                        // Skips processStreamData for the dropped packet.
                        continue;
                    }
                    readTotal = 0;
                    while (readTotal < packetLength)
                    {
                        int readBytes = socket.getInputStream().read(buffer.arr, readTotal, packetLength-readTotal);
                        readTotal += readBytes;
                    }
                    buffer.length = packetLength;

                    provider.processStreamData(buffer.arr, packetLength);
                }
                catch(SocketTimeoutException ste)
                {
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // Any other failure closes the socket and clears running, which ends the loop.
                    shutdown();
                }
            }
        }
        w6.a_2.a.e("grrrr:(");
    }
}
