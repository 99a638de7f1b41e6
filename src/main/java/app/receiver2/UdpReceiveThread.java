/*
 * Receives datagrams on a replaceable socket and hands them to the provider. run loops while
 * SIPProvider.isRunning and running hold, and waits on this object's monitor whenever it is paused
 * or has no open socket. changeSocket, changeSocketWithKey and shutdown each notify that monitor
 * and waitLock. When the signalling protocol is not 106 and the extension is not 110, each
 * datagram goes to processDatagram with its sender address. Otherwise it is first decoded or
 * DNS-stripped with key, delivered as coming from the server address, and the socket is closed.
 * Every exception in the loop is swallowed.
 */
package app.receiver2;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import compression.DataCompression;
import dns.DnsCodec;
import runnables.DelayedAction;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final public class UdpReceiveThread extends Thread {
    public final SIPProvider provider;
    /**
     * Notified by the socket-changing methods and by shutdown; nothing in this class waits on it.
     */
    public final Object waitLock = new Object();
    /**
     * Passed to the decoder or DNS stripper; null unless set by the keyed constructor or
     * changeSocketWithKey.
     */
    public volatile String key;
    public volatile DatagramSocket socket = null;
    public volatile boolean paused;
    public volatile boolean running;
    /**
     * Set after each received datagram and never cleared in this class.
     */
    public volatile boolean received;
    public int socketId = -1;

    /**
     * A null socket starts the thread paused until changeSocket supplies one. With waitForVPN, a
     * separate thread runs a DelayedAction given 3 and this thread.
     */
    public UdpReceiveThread(SIPProvider provider, String name, DatagramSocket socket, boolean waitForVPN) {
        super(name);
        this.provider = provider;
        this.socket = socket;
        key = null;

        if (this.socket != null) {
            this.socket = socket;

            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            paused = false;
        } else {
            paused = true;
        }

        running = true;

        if (waitForVPN) {
            new Thread(new DelayedAction(3, this)).start();
        }
    }

    /**
     * Closing the old socket first makes a receive blocked on it throw a SocketException, which
     * run swallows before it waits or reads on the new socket. If newSocket is null, setSoTimeout
     * throws inside its try, paused is still cleared, and run waits again because the socket is
     * null.
     */
    public final void changeSocket(DatagramSocket newSocket, int socketId) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket = newSocket;
        this.socketId = socketId;
        try {
            socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        paused = false;

        synchronized (this) {
            this.notify();
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Follows the same steps as changeSocket and also stores key for the decode path in run.
     */
    public final void changeSocketWithKey(DatagramSocket newSocket, int socketId, String key) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket = newSocket;
        this.key = key;
        this.socketId = socketId;
        try {
            socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        paused = false;

        synchronized (this) {
            this.notify();
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * A run loop woken here makes one receive on the closed socket, swallows the exception, and
     * then exits on the cleared flag.
     */
    final public void shutdown() {
        running = false;
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (this) {
            this.notify();
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        ByteArray process_buffer = new ByteArray(2000);

        DatagramPacket received_packet = new DatagramPacket(process_buffer.arr, 2000);

        while (SIPProvider.isRunning && running == true) {
            process_buffer.reset();

            try {
                if (paused || socket == null || socket.isClosed()) {
                    synchronized (this) {
                        // Checked again under the monitor: a socket changeSocket handed over since the check above notified no one.
                        if (paused || socket == null || socket.isClosed()) {
                            this.wait();
                        }
                    }
                }

                // Reset to the full 2000 bytes on every pass, because receive shrinks the length
                // to the size of the last datagram.
                received_packet.setLength(2000);
                socket.receive(received_packet);
                process_buffer.length = received_packet.getLength();

                received = true;
                if(DialerService.signalingProtocol != 106 && !StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110"))
                {
                    provider.processDatagram(process_buffer, (InetSocketAddress) received_packet.getSocketAddress());
                }
                else
                {
                    // The decoders get the whole 2000-byte array, not just the received length.
                    byte[] data = process_buffer.arr;
                    if(SIPProvider.useCompression)
                        data = DataCompression.decode(process_buffer.arr, key);
                    else
                        data = DnsCodec.stripDnsHeaders("###", key, process_buffer.arr);

                    // A null or empty result drops the datagram and leaves the socket open for
                    // another one.
                    if(data==null || data.length <=0)
                        continue;

                    process_buffer.copy(data);
                    provider.processDatagram(process_buffer, SIPProvider.serverAddress);
                    // After this close, the next pass finds the socket closed and waits until a
                    // new one is installed.
                    socket.close();
                }
            }
            catch (SocketTimeoutException ste) {
            }
            catch (InterruptedException e) {
            }
            catch (SocketException e1) {
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * This constructor always starts unpaused, whatever socket it gets; run still waits while the
     * socket is null or closed.
     */
    public UdpReceiveThread(SIPProvider provider, String name, DatagramSocket socket, String key) {
        super(name);
        this.provider = provider;
        this.socket = socket;
        this.key = key;

        this.socket = socket;

        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        paused = false;
        running = true;
    }
}
