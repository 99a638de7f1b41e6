/*
 * Each pass waits on this thread's monitor while paused or while it has no open socket.
 * changeSocket closes the old socket, installs a new one with a 30-second timeout, and notifies
 * both this monitor and lock. Each datagram of up to 2000 bytes is decoded in place and passed on
 * with the value 2 and a label built from the sender's address. Every exception, timeouts
 * included, is swallowed and the loop continues.
 */
package app.receiver2;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives provisioning replies, decodes each one and passes it to StunProvider.processStunResponse.
 */
public final class UdpReceiveThread2 extends Thread {
    /**
     * run waits on this thread's monitor, not on lock; changeSocket notifies both.
     */
    public final Object lock = new Object();
    public final SIPProvider provider;
    public volatile DatagramSocket datagramSocket = null;
    public volatile boolean running;
    public volatile boolean paused;

    public UdpReceiveThread2(SIPProvider sipProvider, String s, DatagramSocket ms) {
        super(s);
        provider = sipProvider;
        datagramSocket = ms;
        datagramSocket = ms;
        try {
            // A 30-second timeout makes receive return regularly, so the loop can see running or
            // SIPProvider.isRunning turn false.
            datagramSocket.setSoTimeout(30 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        paused = false;
        running = true;
    }

    /**
     * Not synchronized with run. Closing the old socket makes a blocked receive throw
     * SocketException, which run swallows before checking the new socket on its next pass.
     */
    public final void changeSocket(DatagramSocket s) {

        if (datagramSocket != null) {

            try {
                datagramSocket.close();
            } catch (Exception e) {
            }

            datagramSocket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        datagramSocket = s;
        try {
            datagramSocket.setSoTimeout(30 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        paused = false;

        synchronized (this) {
            notify();
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public final void run() {
        final ByteArray dataBuff = new ByteArray(2000);
        // The packet wraps dataBuff.arr, so receive writes directly into the buffer that is
        // decoded below.
        final DatagramPacket pack = new DatagramPacket(dataBuff.arr, 2000);

        while (SIPProvider.isRunning && running) {
            dataBuff.reset();
            try {
                if (paused || datagramSocket == null || datagramSocket.isClosed()) {
                    synchronized (this) {
                        // Checked again under the monitor: a socket changeSocket handed over since the check above notified no one.
                        if (paused || datagramSocket == null || datagramSocket.isClosed()) {
                            wait();	// wait() for a notify to exit this pause
                        }
                    }
                }

                // set the packet length on the pack instance (received previously)
                pack.setLength(2000);
                datagramSocket.receive(pack);

                dataBuff.length = pack.getLength();
                // Decoded in place; the returned count becomes the length passed on.
                dataBuff.length = ByteUtils.decode(dataBuff.arr, dataBuff.offset, dataBuff.length);

                provider.stunProvider.processStunResponse(dataBuff.arr, dataBuff.length, 2, "Base64 " + pack.getSocketAddress().toString());
            } catch (SocketTimeoutException t) {
            } catch (InterruptedException i) {
            } catch (SocketException s) {
            } catch (Exception e) {
            }
        }
    }
}
