/*
 * Receives voice media on a worker thread from a UDP datagram socket or a TCP socket, unwraps each
 * packet from its carrier format and passes the result to a PacketHandler as a DatagramPacket. The
 * constructor fixes the mode: the name-only constructor gives the UDP loop and the three-argument
 * one gives the TCP loop. Both loops wait on the thread's own monitor while suspended or while
 * they have no open socket. attachUdpSocket or attachTcpSocket installs a socket, clears suspended
 * and calls notify to wake them. Other threads replace the shared volatile flags, the socket and
 * mediaContext while the loops read them.
 */
package app.receiver;

import android.support.v4.media.session.MqttPacket;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.CallState;

import media.PacketHandler;
import media.PacketOwner;
import compression.DataCompression;
import dns.DnsCodec;
import logging.AppLog;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class MediaReceiverThread extends Thread {
    /**
     * Each TCP-mode construction increments this to give its thread a distinct name, so the first
     * is ReceiverThreadTCP_0 and the next ReceiverThreadTCP_1.
     */
    public static int threadCount = 0;
    public static int spareCounter;

    // 0 = UDP receiver, 1 = TCP receiver
    public final int mode;

    public SIPProvider provider;
    public PacketOwner rbtPlayer;
    /**
     * In UDP mode it counts received datagrams and appears in error logs; the TCP constructor
     * starts it at -1, attachTcpSocket sets it to the given sequence and attachUdpSocket resets it
     * to 0.
     */
    public int packetCount;
    public PacketHandler packetHandler;
    /**
     * Both loops read this without a lock on every pass, so it is volatile; once it is false, the
     * next check or exception handler ends the loop.
     */
    public volatile boolean running;
    /**
     * The attach methods set it to false; the UDP loop sets it back to true on READY or INITIATING
     * call state, and the TCP loop sets it to true after read errors, so the thread then waits for
     * the next attach.
     */
    public volatile boolean suspended;
    /**
     * Holds a DatagramSocket in mode 0 and a Socket in mode 1, and each loop casts it to its own
     * type, so the attach method must match the mode or a ClassCastException follows.
     */
    public Closeable socket;
    /**
     * In UDP mode it is the String key from attachUdpSocket and is cast to String for decoding; in
     * TCP mode it is the PacketBuilder from the constructor, which the "505" branch casts back.
     */
    public Object mediaContext;


    /**
     * Sets only the name and mode 0, so provider, rbtPlayer and packetHandler must be assigned
     * before start, because receiveUdp dereferences them.
     */
    public MediaReceiverThread(String threadName) {
        super(threadName);
        mode = 0;
    }

    /**
     * Bounds check used before each System.arraycopy, written as subtractions so that srcPos +
     * length cannot overflow. Example: with a 1600-byte src and srcPos 6, a length of 1594 passes
     * (6 <= 6) and 1595 fails; a negative length also fails, as when padding exceeds the frame.
     */
    private static boolean fits(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        return length >= 0 && srcPos >= 0 && destPos >= 0
                && srcPos <= src.length - length && destPos <= dest.length - length;
    }

    /**
     * Reads and drops count bytes in chunks of at most scratch.length, so the stream stays aligned
     * on the next frame; an end of stream before then throws EOFException, and a count of 0 or
     * less reads nothing.
     */
    private static void discard(InputStream in, byte[] scratch, int count) throws IOException {
        while (count > 0) {
            int read = in.read(scratch, 0, Math.min(count, scratch.length));
            if (read < 0)
                throw new EOFException();
            count -= read;
        }
    }

    /**
     * Starts suspended with no socket, so run waits until attachTcpSocket supplies one.
     */
    public MediaReceiverThread(SIPProvider sipProvider, PacketOwner rbtPlayer, PacketHandler packetHandler) {
        super("ReceiverThreadTCP_" + threadCount++);
        this.mode = 1;
        this.packetCount = -1;
        this.socket = null;
        this.provider = sipProvider;
        this.rbtPlayer = rbtPlayer;
        this.packetHandler = packetHandler;
        running = true;
        suspended = true;
        this.mediaContext = new PacketBuilder();
    }

    /**
     * Each pass plays RBT, waits, or receives one datagram and decodes it with the String key in
     * mediaContext; in every case it returns to the running check.
     */
    private void receiveUdp() {
        running = true;
        byte[] receiveBuffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(receiveBuffer, 1600);
        AppLog.logger.info("Receiver started :  %s", getName());
        while (true) {
            if (!running)
                break;
            // Ringback playback takes priority: while the provider flag is set, the loop calls
            // playRbt over and over and reads nothing from the socket.
            if (this.provider.playingRbt) {
                AppLog.logger.info("Play RBT", new Object[0]);
                this.rbtPlayer.playRbt();
                continue;
            }
            // The unlocked check avoids taking the monitor on every packet; the attach methods
            // clear suspended before notify, so a woken thread sees the new state.
            if ((this.suspended) || (this.socket == null) || (((DatagramSocket) this.socket).isClosed())) {
                synchronized (this) {
                    try {
                        AppLog.logger.info("Going to wait", new Object[0]);
                        // Checked again under the monitor, as a stop's notify may also have come first.
                        if (this.running && ((this.suspended) || (this.socket == null) || (((DatagramSocket) this.socket).isClosed())))
                            wait();
                    } catch (Exception waitException) {
                        waitException.printStackTrace();
                        AppLog.logger.error("Receiver crashed while resuming:  %s", waitException.getMessage());
                    }
                    AppLog.logger.info("Receiver resumed", new Object[0]);
                    // If playback started while the thread waited, the loop restarts so the
                    // playback branch runs first.
                    if (this.provider.playingRbt)
                        continue;
                }
            }
            packet.setData(receiveBuffer);
            try {
                // A notify can wake the thread while no socket is attached, so it goes back to the
                // running check instead of receiving.
                if (this.socket == null)
                    continue;
                ((DatagramSocket) this.socket).receive(packet);
                // Datagrams that arrive while the call is READY or INITIATING are dropped, and the
                // loop suspends itself until the next attach.
                if ((SIPProvider.callState == CallState.READY) || (SIPProvider.callState == CallState.INITIATING)) {
                    this.suspended = true;
                    continue;
                }
                // Logs the final byte of the datagram as its sequence number.
                String receivedLog = "receiving data Length: " + packet.getLength() + " Seq No: " +
                        packet.getData()[(-1 + packet.getLength())] + " from local port: " +
                        ((DatagramSocket) this.socket).getLocalPort() + " from remote address: " +
                        packet.getSocketAddress();
                AppLog.logger.info(receivedLog, new Object[0]);
                this.packetCount = (1 + this.packetCount);
                byte[] payload;
                // A global flag picks the decoder, and both decoders take mediaContext as their
                // String key; a null result means the datagram could not be decoded, so it is
                // logged and skipped.
                if (SIPProvider.useAlternateDnsCodec) {
                    payload = DataCompression.decode(packet.getData(), (String) this.mediaContext);
                } else {
                    byte[] rawData = packet.getData();
                    payload = DnsCodec.stripDnsHeaders("###", (String) this.mediaContext, rawData);
                }
                if (payload != null) {
                    packet.setData(payload);
                    String strippedLog = "receiving data Length: " + packet.getLength() + " Seq No: " + packet.getData()[(-1 + packet.getLength())] +
                            " (after removing DNS headers) ";
                    AppLog.logger.info(strippedLog, new Object[0]);
                    // Payloads of 15 bytes or fewer are logged as "No Voice" and dropped, so a
                    // 16-byte payload is the smallest one handed on.
                    if (packet.getLength() > 15) {
                        this.packetHandler.handle(packet);
                        continue;
                    }
                    AppLog.logger.warn("No Voice");
                    continue;
                }
                AppLog.logger.error("Invalid DNS Response from Media");
                continue;
            } catch (Exception receiveException) {
                // When running has been cleared, an exception such as the one raised by a closed
                // socket is taken as a stop and ends the loop; otherwise it is logged and the loop
                // goes on, including after a SocketTimeoutException.
                if (!this.running)
                    break;
                String errorLog = "ReceivedPacket: " + packetCount + " Exception reading data: Exception: " + receiveException;
                AppLog.logger.error(errorLog, new Object[0]);
                continue;
            } finally {
                if ((this.socket != null) && (!((DatagramSocket) this.socket).isClosed()))
                    ((DatagramSocket) this.socket).close();
            }
        }
    }

    /**
     * Closes any socket already held, even the one passed in, then installs the new one, sets a 60
     * s read timeout and the sequence, clears suspended and wakes run.
     */
    public void attachTcpSocket(Socket tcpSocket, int sequence) {

        if (this.socket != null) {
            try {
                ((Socket) this.socket).close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
            this.socket = null;
        }
        try {
            Thread.sleep(5L);
        } catch (Exception sleepException) {
        }

        this.socket = tcpSocket;

        if (this.socket != null) {
            // With this timeout, a silent connection makes the blocked read in run throw
            // SocketTimeoutException after a minute, and run retries while running is true.
            try {
                ((Socket) this.socket).setSoTimeout(60000);
            } catch (Exception timeoutException) {
                timeoutException.printStackTrace();
            }
        }

        this.packetCount = sequence;
        this.suspended = false;

        // notify needs the monitor run waits on; it wakes that thread, which then sees suspended
        // cleared and the new socket.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Swaps in a UDP socket and wakes receiveUdp. Passing the socket already held does not close
     * it. key is the string that receiveUdp uses to decode datagrams.
     */
    public void attachUdpSocket(DatagramSocket udpSocket, String key) {
        if (this.socket != null) {
            if (!this.socket.equals(udpSocket)) {
                try {
                    ((DatagramSocket) this.socket).close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
                this.socket = null;
            }
        }
        try {
            Thread.sleep(5L);
        } catch (Exception sleepException) {
        }

        this.socket = udpSocket;
        // receiveUdp casts this to String and uses it as the decode key.
        this.mediaContext = key;

        if (this.socket != null) {
            try {
                ((DatagramSocket) this.socket).setSoTimeout(60000);
            } catch (Exception timeoutException) {
                timeoutException.printStackTrace();
            }
        }

        this.suspended = false;

        synchronized (this) {
            notify();
        }
        this.packetCount = 0;
    }

    @Override
    public void run() {
        // Mode 0 runs the whole UDP loop and returns; any other mode falls through to the TCP loop
        // below.
        switch (mode) {
            case 0:
                receiveUdp();
                return;
            default:
                break;
        }
        this.running = true;
        // readBuffer receives the raw frame, and mediaBuffer is built as the RTP header followed
        // by the payload; packet always wraps mediaBuffer.
        byte[] mediaBuffer = new byte[1600];
        byte[] readBuffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(mediaBuffer, 1600);

        while (true) {
            if (!this.running)
                break;
            if (this.provider.playingRbt) {
                this.rbtPlayer.playRbt();
                continue;
            }
            if ((this.suspended)
                    || (this.socket == null) || (((Socket) this.socket).isClosed())) {
                synchronized (this) {
                    try {
                        // Checked again under the monitor, as a stop's notify may also have come first.
                        if (this.running && ((this.suspended) || (this.socket == null) || (((Socket) this.socket).isClosed())))
                            wait();
                    } catch (Exception waitException) {
                        waitException.printStackTrace();
                    }
                    if (this.provider.playingRbt)
                        continue;
                }
            }
            try {
                int headerBytes = 0;
                // mediaEncodeExtension from StunProvider is read again for every frame, so a
                // change takes effect from the next frame read.
                if ((this.socket != null) && (!((Socket) this.socket).isClosed())) {
                    int payloadLength;
                    if ((!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) &&
                            (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("504"))) {
                        // FrameReader fills readBuffer, header included; two big-endian bytes at
                        // header+4 give the padding. Example: with a 12-byte header, a 200-byte
                        // frame and 0x00 0x0A, padding is 10 and payloadLength is 184. The header
                        // is copied, then 172 bytes from offset 18 go to offset 12.
                        int frameLength = FrameReader.readFrame(((Socket) this.socket).getInputStream(), readBuffer);
                        if (frameLength < 6)
                            continue;
                        int paddingLength = ((0xFF & readBuffer[(StunProvider.getStunInfo2().getRtpHeaderLength() + 4)]) << 8)
                                | (0xFF & readBuffer[(StunProvider.getStunInfo2().getRtpHeaderLength() + 5)]);
                        payloadLength = frameLength - paddingLength - 6;
                        if (!fits(readBuffer, StunProvider.getStunInfo2().getRtpHeaderLength() + 6, mediaBuffer,
                                StunProvider.getStunInfo2().getRtpHeaderLength(),
                                payloadLength - StunProvider.getStunInfo2().getRtpHeaderLength()))
                            continue;
                        System.arraycopy(readBuffer, 0, mediaBuffer, 0, StunProvider.getStunInfo2().getRtpHeaderLength());
                        System.arraycopy(readBuffer, StunProvider.getStunInfo2().getRtpHeaderLength() + 6, mediaBuffer,
                                StunProvider.getStunInfo2().getRtpHeaderLength(),
                                payloadLength - StunProvider.getStunInfo2().getRtpHeaderLength());
                    } else if ((!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) &&
                            (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("505"))) {
                        AppLog.logger.info("SSH Receiving media data", new Object[0]);
                        PacketBuilder packetBuilder = (PacketBuilder) this.mediaContext;
                        // One packet is read into readBuffer from offset 0; with padding on, bytes
                        // 2..3 give the padding length and the payload starts at offset 4.
                        // Example: 100 bytes with padding 8 copies 88 bytes to the header offset.
                        payloadLength = packetBuilder.readPacket(((Socket) this.socket).getInputStream(), readBuffer, 0);

                        if (this.provider.mediaPadding > 0) {
                            payloadLength = payloadLength - (((0xFF & readBuffer[2]) << 8) | (0xFF & readBuffer[3])) - 4;
                            if (!fits(readBuffer, 4, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), payloadLength))
                                continue;
                            System.arraycopy(readBuffer, 4, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), payloadLength);
                        } else {
                            if (!fits(readBuffer, 0, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), payloadLength))
                                continue;
                            System.arraycopy(readBuffer, 0, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), payloadLength);
                        }
                    } else if ((!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) &&
                            (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("507"))) {
                        AppLog.logger.info("MQTT Receiving media data", new Object[0]);
                        // A result of zero or less skips the frame; otherwise the two big-endian
                        // bytes just after the RTP header give the media length.
                        int packLength = MqttPacket.read(((Socket) this.socket).getInputStream(), readBuffer, 0);
                        AppLog.logger.info("MQTT readBytes media data packLen:  %s", new Object[]{packLength});
                        if (packLength <= 0) {
                            AppLog.logger.info("MQTT empty media packet received");
                            continue;
                        }
                        int rtpHeaderLength = StunProvider.getStunInfo2().getRtpHeaderLength();
                        int first2Bytes = ((0xFF & readBuffer[rtpHeaderLength]) << 8)
                                | (0xFF & readBuffer[rtpHeaderLength + 1]);
                        AppLog.logger.info("MQTT first2Bytes media data packLen:  %s", new Object[]{first2Bytes});
                        if (this.provider.mediaPadding > 0) {
                            byte skippedByte1 = readBuffer[rtpHeaderLength + 2];
                            byte skippedByte2 = readBuffer[rtpHeaderLength + 3];
                            int paddingLength = ((0xFF & readBuffer[rtpHeaderLength + 4]) << 8)
                                    | (0xFF & readBuffer[rtpHeaderLength + 5]);
                            // Example: a length of 120 with 16 bytes of padding leaves 104, copied
                            // from offset 6 to the header offset in mediaBuffer.
                            first2Bytes = first2Bytes - paddingLength - 4;
                            if (!fits(readBuffer, 6, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), first2Bytes))
                                continue;
                            System.arraycopy(readBuffer, 6, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), first2Bytes);
                        } else {
                            if (!fits(readBuffer, 0, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), first2Bytes))
                                continue;
                            System.arraycopy(readBuffer, 0, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), first2Bytes);
                        }
                        payloadLength = first2Bytes;
                    } else {
                        int headerRead;
                        // Reads the RTP header straight into mediaBuffer and repeats until all
                        // header bytes have arrived, since one read may return fewer.
                        for (headerRead = 0; headerRead < StunProvider.getStunInfo2().getRtpHeaderLength()
                                && ((Socket) this.socket).getInputStream().available() >= 0;
                             headerRead += ((Socket) this.socket).getInputStream().read(mediaBuffer, headerRead,
                                     StunProvider.getStunInfo2().getRtpHeaderLength() - headerRead)) {
                        }
                        byte[] lengthBytes = new byte[2];
                        // Both length bytes, also when they arrive in separate reads; end of stream throws EOFException.
                        new DataInputStream(((Socket) this.socket).getInputStream()).readFully(lengthBytes, 0, 2);
                        // The length is big-endian, so 0x07 0xD0 is 2000; a frame larger than
                        // readBuffer's 1600 bytes is read and dropped whole, so the next length is
                        // read from the right place.
                        int frameLength = ((0xFF & lengthBytes[0]) << 8) | (0xFF & lengthBytes[1]);
                        if (frameLength > readBuffer.length) {
                            discard(((Socket) this.socket).getInputStream(), readBuffer, frameLength);
                            continue;
                        }
                        for (int bodyRead = 0; bodyRead < frameLength
                                && ((Socket) this.socket).getInputStream().available() >= 0;
                             bodyRead += ((Socket) this.socket).getInputStream().read(readBuffer, bodyRead, frameLength - bodyRead)) {
                        }
                        if ((!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) &&
                                (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("508"))) {
                            // Only this final branch can see "508", because the earlier branches
                            // take the other values; removeHeader returns the new length of the
                            // frame.
                            frameLength = ByteUtils.removeHeader(readBuffer, 0, frameLength);
                        }
                        if (this.provider.mediaPadding > 0) {
                            // Same layout as the padded "505" case: bytes 2..3 give the padding
                            // and 4 header bytes are excluded from the length.
                            frameLength = frameLength - (((0xFF & readBuffer[2]) << 8) | (0xFF & readBuffer[3])) - 4;
                            if (!fits(readBuffer, 4, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), frameLength))
                                continue;
                            System.arraycopy(readBuffer, 4, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), frameLength);
                        } else {
                            if (!fits(readBuffer, 0, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), frameLength))
                                continue;
                            System.arraycopy(readBuffer, 0, mediaBuffer, StunProvider.getStunInfo2().getRtpHeaderLength(), frameLength);
                        }
                        // Only this branch reads the header into mediaBuffer itself, so only here
                        // does the packet length add the header bytes; the other branches leave
                        // headerBytes at 0.
                        headerBytes = headerRead;
                        payloadLength = frameLength;
                    }
                    // A payload longer than the 1600-byte mediaBuffer is dropped.
                    if (payloadLength > 1600)
                        continue;
                    packet.setData(mediaBuffer);
                    packet.setLength(headerBytes + payloadLength);
                    this.packetHandler.handle(packet);
                    continue;
                }
                // Reached when the thread woke without an open socket; it sleeps briefly and
                // checks again.
                AppLog.logger.error("Socket is null or closed waiting 5 ms", new Object[0]);
                Thread.sleep(5L);
                continue;
            } catch (SocketTimeoutException timeoutException) {
                if (this.running) {
                    continue;
                }
            } catch (ArrayIndexOutOfBoundsException indexException) {
                if (this.running) {
                    this.suspended = true;
                    continue;
                }
            } catch (Exception readException) {
                readException.printStackTrace();
                if (this.running) {
                    this.suspended = true;
                    continue;
                }
            }
            // Reached only from a catch when running is false, which ends the thread.
            break;
        }
    }
}
