/*
 * Receives DNS-wrapped STUN responses on datagram sockets supplied one at a time and passes each
 * unwrapped payload to the provider's STUN handler. While no open socket is installed, run waits
 * on this object's monitor; changeSocket stores a new socket with a 60-second receive timeout and
 * notifies that monitor. After every receive attempt, whether it succeeded, timed out or failed,
 * the finally block closes the socket. Each socket therefore yields at most one packet, and the
 * thread then waits for the next one.
 */
package app.receiver2;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import dns.DnsCodec;
import logging.AppLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

final public class StunReceiveThread extends Thread
{
    public final SIPProvider provider;
    public int receivedCount = 0;
    /**
     * Shared by all instances and increased on each construction, so thread names end in _0, _1
     * and so on.
     */
    public static int threadCount;
    public DatagramSocket socket;
    public volatile String label;
    public volatile boolean running;

    public StunReceiveThread(SIPProvider provider, String label, DatagramSocket socket)
    {
        super("STUNRecvThreadDFProv_"+(threadCount++));

        this.socket = socket;
        this.label = label;
        this.provider = provider;
        this.running = true;

        AppLog.logger.info("Receiver created");
    }

    public final void changeSocket(DatagramSocket newSocket, String label)
    {
        // A socket equal to the new one is kept open; any other previous socket is closed before
        // it is replaced.
        if (socket != null && !socket.equals(newSocket))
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

        this.label = label;
        try
        {
            if (socket != null)
            {
                // 60 * 1000 ms is 60 seconds, so a receive with no reply ends in a timeout, which
                // the finally block in run turns into a close and a new wait.
                socket.setSoTimeout(60 * 1000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        synchronized (this)
        {
            this.notify();
        }

        // Reset for each new socket, so the count logged when a receive fails refers to the
        // current socket.
        receivedCount = 0;
    }

    @Override
    public final void run()
    {
        this.running = true;

        // A datagram longer than 1600 bytes is cut to this size by DatagramPacket.
        byte[] receivedData = new byte[1600];
        DatagramPacket received_packet = new DatagramPacket(receivedData, receivedData.length);

        AppLog.logger.debug("Receiver started :  %s", getName());

        // running is set true at start and cleared only from outside this class.
        while (running)
        {
            if (socket == null || socket.isClosed())
            {
                synchronized (this)
                {
                    try
                    {
                        AppLog.logger.debug("Going to wait");

                        // Waits here until changeSocket supplies a socket; checked again under the monitor, since a socket
                        // changeSocket handed over after the check above notified no one.
                        if (socket == null || socket.isClosed())
                        {
                            this.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logger.logThrowableMessage(e, "Receiver crashed while resuming: ");
                    }

                    AppLog.logger.debug("Receiver resumed");
                }
            }

            // Restored on every pass because a successful receive swaps in the stripped array
            // below, and setData also resets the packet length to the full 1600 bytes.
            received_packet.setData(receivedData);

            try
            {
                socket.receive(received_packet);
                AppLog.logger.debug("receiving data Length: " + received_packet.getLength() + " from local port: " + socket.getLocalPort() + " from remote address: " + received_packet.getSocketAddress());
                receivedCount++;
                receivedData = received_packet.getData();

                // Strips the DNS wrapping using the current label; a null result marks an invalid
                // reply, which is logged and not processed.
                byte[] nondnsb2c = DnsCodec.stripDnsHeaders("###", label, receivedData);

                if (nondnsb2c != null)
                {
                    received_packet.setData(nondnsb2c);
                    AppLog.logger.debug("receiving data Length: " + received_packet.getLength() + " (after removing DNS headers) ");
                    // The stripped bytes are passed with the constant 2 and a source tag built
                    // from DNS and the sender address.
                    provider.stunProvider.processStunResponse(received_packet.getData(), received_packet.getLength(), 2, "DNS " + received_packet.getSocketAddress());
                }
                else
                {
                    AppLog.logger.debug("Invalid DNS Response from Provisioning");
                }
            }
            catch (Exception e)
            {
                // Timeouts and failures are only logged; the finally block still closes the
                // socket.
                AppLog.logger.logThrowableMessage(e, "ReceivedPacket: " + receivedCount + " Exception reading data: Exception: ");
            }
            finally
            {
                // each socket serves a single response
                if (socket != null && socket.isClosed() == false)
                {
                    socket.close();
                }
            }
        }
    }
}
