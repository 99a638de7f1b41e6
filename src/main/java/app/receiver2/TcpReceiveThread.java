/*
 * Reads length-prefixed frames from a TCP socket and hands each payload to the provider. Each
 * frame is read in order: a fixed header whose size comes from the STUN info, then a two-byte
 * big-endian payload length, then the payload. Every part is read in a loop, because one stream
 * read may return fewer bytes than asked. changeSocket swaps in a new socket under the monitor and
 * interrupts the reader, and shutdown clears running and closes the socket. The loop ends when a
 * flag clears, when the installed socket is null or closed, or when a read on the installed socket
 * fails with anything but a timeout.
 */
package app.receiver2;

import logging.AppLog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

final public class TcpReceiveThread extends Thread
{
    public final SIPProvider provider;
    public volatile Socket    socket         = null;
    public volatile boolean   running        = false;
    public String            name           = "";
    
    public TcpReceiveThread(SIPProvider provider, String myName, Socket socket)
    {
        this.provider = provider;

        AppLog.logger.info(" new SIPRecvThreadTCP() :  %s", myName);

        this.socket = socket;

        try {
            // A one-second read timeout wakes the reader regularly so it can recheck the running
            // flags. readPart reads on while they hold; run swallows the timeout that ends it.
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        name = myName;
        running = true;
    }

    /**
     * Installs the new socket before closing the old one. A reader blocked on the old socket then
     * fails while readSocket no longer equals socket, so it keeps going on the new socket instead
     * of shutting down.
     */
    public synchronized final void changeSocket(Socket newSocket)
    {
        AppLog.logger.info("changeSocket called from :  %s", "");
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
                AppLog.logger.error("In " + name + " Could not close Socket");
            }
        }
        // Interrupting does not by itself wake a blocked socket read; closing the old socket above
        // is what ends such a read.
        interrupt();
    }

    /**
     * Clears running first, so readPart rethrows its next timeout and the loop stops; closing the
     * socket ends any blocked read. The 100 ms sleep runs on the caller's thread, which is the
     * reader itself when run calls this.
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
    
    /**
     * One read of a frame. A timeout is waited out as long as the thread runs, so a frame whose
     * parts arrive more than a timeout apart is not dropped halfway.
     */
    private int readPart(byte[] b, int off, int len) throws IOException
    {
        while (true)
        {
            try
            {
                return socket.getInputStream().read(b, off, len);
            }
            catch (SocketTimeoutException ste)
            {
                if (!SIPProvider.isRunning || !running)
                {
                    throw ste;
                }
            }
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
                // Snapshot used by the catch to tell a failure of this socket from one replaced
                // meanwhile.
                Socket readSocket = socket;
                try
                {
                    // A null or closed socket ends the thread instead of waiting for changeSocket.
                    if(socket==null||socket.isClosed())
                    {
                        AppLog.logger.error("In " + name + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                        break processincomingmesages;
                    }
                    int readTotal = 0;
                    // The header bytes land at the buffer start and are overwritten by the length
                    // bytes below, so the header is read only to skip it.
                    while (readTotal < StunProvider.getStunInfo2().getHeaderLength())
                    {
                        int readBytes = readPart(buffer.arr, readTotal, StunProvider.getStunInfo2().getHeaderLength()-readTotal);
                        if (readBytes < 0)
                        {
                            // End of stream counts as a failure and goes to the catch below, which
                            // shuts down if this socket is still installed.
                            throw new EOFException();
                        }
                        readTotal += readBytes;
                    }
                    // getLength: its two bytes may arrive apart.
                    readTotal = 0;
                    while (readTotal < 2)
                    {
                        int readBytes = readPart(buffer.arr, readTotal, 2-readTotal);
                        if (readBytes < 0)
                        {
                            throw new EOFException();
                        }
                        readTotal += readBytes;
                    }
                    // Unsigned big-endian: bytes 0x01 and 0x2C give 256 + 44 = 300. Two bytes
                    // allow at most 65535.
                    int packetLength = ((buffer.arr[0] & 0xFF) << 8) | (buffer.arr[1] & 0xFF);
                    buffer.reset();
                    // A frame longer than the 2000-byte buffer is read and dropped, at most 2000
                    // bytes per read, so the stream stays aligned on the next frame. A 5000-byte
                    // frame is consumed as 2000, 2000 and then 1000.
                    if (packetLength > buffer.arr.length)
                    {
                        AppLog.logger.error("In " + name + " packet length " + packetLength + " exceeds buffer size, discarding packet");
                        readTotal = 0;
                        while (readTotal < packetLength)
                        {
                            int readBytes = readPart(buffer.arr, 0, Math.min(buffer.arr.length, packetLength - readTotal));
                            if (readBytes < 0)
                            {
                                throw new EOFException();
                            }
                            readTotal += readBytes;
                        }
                        continue;
                    }
                    // A zero length skips this loop and delivers an empty buffer.
                    readTotal = 0;
                    while (readTotal < packetLength)
                    {
                        int readBytes = readPart(buffer.arr, readTotal, packetLength-readTotal);
                        if (readBytes < 0)
                        {
                            throw new EOFException();
                        }
                        readTotal += readBytes;
                    }
                    buffer.length = packetLength;

                    provider.handleIncomingPacket(buffer);
                }
                catch(SocketTimeoutException ste)
                {
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // Any other failure of the socket still installed closes it and clears running,
                    // which ends the loop. One that changeSocket replaced leaves the new one to be read.
                    if (readSocket == socket)
                    {
                        shutdown();
                    }
                }
            }
        }
        AppLog.logger.error("grrrr:(");
    }
}
