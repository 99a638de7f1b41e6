/*
 * Runs one background receive loop per thread, over a transport chosen by mode. Mode 0 reads from
 * a PtlsConnection, 1 from a PlainTcpConnection, 2 from an SslConnection and 3 from a
 * TlsConnection with its own header-and-length framing. Any other value (4, from the provider
 * constructor) receives UDP datagrams, decodes them with a QuicCodec and passes them to
 * SIPProvider.processDatagram. Every constructor except the name-only one leaves the thread paused
 * with no connection; an attach method stores a connection, clears paused and notifies the
 * thread's monitor, and run then reads until a failure, a timeout or a cleared running flag. The
 * stream modes reuse one 1600-byte buffer, hand it to the PacketHandler sink wrapped in a
 * DatagramPacket, and while provider.closing is set they read nothing and only call checkPending
 * on the PacketOwner.
 */
package app.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.QuicCodec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import media.PacketHandler;
import media.PacketOwner;
import app.connection.PlainTcpConnection;
import app.connection.PtlsConnection;
import app.connection.SslConnection;
import app.connection.TlsConnection;
import logging.AppLog;

public final class RtpReceiverThread
        extends Thread {

    /**
     * Selects the loop in run and the cast applied to connection; it is fixed at construction.
     */
    public final int mode;
    /**
     * Holds the current transport as an Object whose real type must match mode: DatagramSocket,
     * PtlsConnection, PlainTcpConnection, SslConnection or TlsConnection. It is volatile so the
     * receive loop sees what an attach method stores from another thread.
     */
    public volatile Object connection;
    /**
     * Monitor notified by attachUdpSocket; in the stream modes it is cast to PacketOwner for
     * checkPending while the provider closes, so it must be non-null for both uses.
     */
    public Object owner;
    /**
     * Receives each packet: a QuicCodec in the UDP mode, a PacketHandler in the stream modes.
     */
    public Object sink;

    public SIPProvider provider;
    /**
     * Stays -1 until an attach method stores the index passed with the connection.
     */
    public int sessionIndex;

    /**
     * Shared by all instances; threadName bumps the first three to number thread names.
     */
    public static int ptlsThreadCount;
    public static int tlsThreadCount;
    public static int rtmpThreadCount;
    public static int spareThreadCount;

    /**
     * Makes the loops wait on this thread's monitor; every attach method clears it, and the stream
     * loops set it again after any receive failure other than a timeout.
     */
    public volatile boolean paused;
    /**
     * Each loop keeps going while this is true; clearing it ends a loop at its next check, and the
     * recheck before wait keeps a loop from sleeping after it was cleared.
     */
    public volatile boolean running;

    /**
     * Bumps the counter before building the name, so the first RTMP thread is
     * ReceiverThreadRTMP_1. Mode 1 uses the RTMP counter and mode 3 the TLS counter; 0, 2 and
     * every other value share the PTLS counter and prefix, so the second such thread gets suffix 2
     * whichever of those modes it runs.
     */
    private
    static
    String threadName(int mode) {

        String name;

        switch(mode) {

            case 1:
                ++rtmpThreadCount;
                name = "ReceiverThreadRTMP_";
                name += rtmpThreadCount;
                break;

            case 3:
                ++tlsThreadCount;
                name = "ReceiverThreadTLS_";
                name += tlsThreadCount;
                break;

            case 0:
            case 2:
            default:
                ++ptlsThreadCount;
                name = "ReceiverThreadPTLS_";
                name += ptlsThreadCount;
        }

        return (name);
    }

    /**
     * Sets only the name and mode 2, which is the SslConnection loop in run. Provider, owner, sink
     * and sessionIndex keep their field defaults, and that loop dereferences provider on its first
     * pass.
     */
    public
    RtpReceiverThread(String name) {

        super(name);

        this.mode = 2;
    }

    /**
     * Builds the UDP receiver: mode 4 falls to run's default branch, the sink is a freshly
     * initialised QuicCodec, and owner is a plain Object used as a monitor by attachUdpSocket.
     */
    public
    RtpReceiverThread(SIPProvider provider) {

        super("SIPRecvThreadQUIC");

        this.provider = provider;
        this.mode = 4;
        connection = null;

        sessionIndex = -1;
        owner = new Object();

        // Starts paused, so run waits until attachUdpSocket supplies a socket.
        paused = true;
        running = true;

        QuicCodec quicCodec = new QuicCodec();
        quicCodec.init();

        sink = quicCodec;
    }

    public
    RtpReceiverThread(SIPProvider provider, PacketOwner owner, PacketHandler sink, int mode) {

        super(threadName(mode));

        this.mode = mode;

        // Modes 0 and 2 and any unlisted mode take the default branch. Every branch stores
        // provider, owner and sink and leaves the thread paused, with no connection and
        // sessionIndex -1, until an attach method is called.
        switch(mode) {

            // PTLS
            default:

                connection = null;

                sessionIndex = -1;
                connection = null;

                try {
                    if (connection != null) {
                        ((PtlsConnection) connection).setSoTimeout(60000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.provider = provider;
                this.owner = owner;
                this.sink = sink;

                paused = true;
                running = true;
                break;
            case 1:

                connection = null;

                sessionIndex = -1;
                connection = null;

                try {
                    if (connection != null) {
                        ((PlainTcpConnection) connection).socket.setSoTimeout(60000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.provider = provider;
                this.owner = owner;
                this.sink = sink;

                paused = true;
                running = true;
                break;
            case 3:

                connection = null;

                sessionIndex = -1;
                connection = null;

                try {
                    if (connection != null) {
                        ((TlsConnection) connection).socket.setSoTimeout(60000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.provider = provider;
                this.owner = owner;
                this.sink = sink;

                paused = true;
                running = true;
                break;
        }
    }

    /**
     * Replaces the UDP socket used by the QUIC loop and wakes that loop. Closing the previous
     * socket makes a receive blocked on it throw a SocketException, which the loop swallows before
     * it reads connection again. The new socket is stored before paused is cleared, so a loop that
     * sees paused false also finds a socket.
     */
    public
    void attachUdpSocket(DatagramSocket socket, int sessionIndex) {

        if (connection != null) {

            try {
                ((DatagramSocket) connection).close();
            } catch (Exception e) {
                // do nothing
            }
            connection = null;
        }
        // An interrupt during this 5 ms pause is printed and the attach carries on.
        try {
            sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        connection = socket;
        this.sessionIndex = sessionIndex;

        // With a 30 s timeout, a receive on an idle socket ends in SocketTimeoutException, which
        // the QUIC loop ignores. The loop therefore rechecks running and SIPProvider.listening
        // about every 30 seconds.
        try {
            ((DatagramSocket) connection).setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        paused = false;

        // notify must be called while holding the monitor, otherwise it throws
        // IllegalMonitorStateException; it wakes run if run is waiting on this thread.
        synchronized (this) {
            this.notify();
        }

        // wake up any pending napping packet data owners
        synchronized (owner) {
            // This needs a non-null owner; the QUIC constructor sets it to a new Object.
            owner.notify();
        }
    }

    /**
     * Same replace-and-wake sequence for the RTMP loop: a failure to close the old
     * PlainTcpConnection is printed, and the new one gets a timeout before paused is cleared. A
     * null connection is accepted and leaves the loop waiting, since run sleeps while connection
     * is null.
     */
    public
    void attachRtmpConnection(PlainTcpConnection connection, int sessionIndex) {

        if (this.connection != null) {

            try {
                ((PlainTcpConnection) this.connection).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connection = null;
        }
        try {
            sleep(5);
        } catch (Exception e) {
            // do nothing
        }

        this.connection = connection;

        // The 60 s timeout turns a silent peer into SocketTimeoutException, which the stream loops
        // answer by reading again while running is set.
        try {
            if (this.connection != null)
                ((PlainTcpConnection) this.connection).socket.setSoTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.sessionIndex = sessionIndex;

        paused = false;

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Same sequence as attachRtmpConnection, for an SslConnection read by the mode 2 loop.
     */
    public
    void attachSslConnection(SslConnection connection, int sessionIndex) {

        if (this.connection != null) {

            try {
                ((SslConnection) this.connection).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connection = null;
        }
        try {
            sleep(5);
        } catch (Exception e) {
            // do nothing
        }

        this.connection = connection;

        try {
            if (this.connection != null)
                ((SslConnection) this.connection).socket.setSoTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.sessionIndex = sessionIndex;

        paused = false;

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Unlike the other attach methods, reattaching the connection already held (by equals) neither
     * closes it nor resets its timeout; only sessionIndex is updated and the loop unpaused.
     * connection must be non-null, since the second equals call is made on it after any old
     * connection was closed.
     */
    public
    void attachPtlsConnection(PtlsConnection connection, int sessionIndex) {

        if (this.connection != null && !this.connection.equals(connection)) {

            try {
                ((PtlsConnection) this.connection).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connection = null;
        }
        try {
            sleep(5);
        } catch (Exception e) {
            // do nothing
        }

        if (!connection.equals(this.connection)) {

            this.connection = connection;

            try {
                if (this.connection != null)
                    ((PtlsConnection) this.connection).setSoTimeout(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.sessionIndex = sessionIndex;

        paused = false;

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Same replace-and-wake sequence, for a TlsConnection read by receiveTlsLoop.
     */
    public
    void attachTlsConnection(TlsConnection connection, int sessionIndex) {

        if (this.connection != null) {

            try {
                ((TlsConnection) this.connection).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connection = null;
        }
        try {
            sleep(5);
        } catch (Exception e) {
            // do nothing
        }

        this.connection = connection;

        try {
            if (this.connection != null)
                ((TlsConnection) this.connection).socket.setSoTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.sessionIndex = sessionIndex;

        paused = false;

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Reads the mode 3 stream, where each packet arrives as an RTP header of getRtpHeaderLength
     * bytes, then a 2-byte big-endian body length, then the body. The header is read straight into
     * the front of plainRtpPacketData and the body into receivedBytes. The payload part of the
     * body is then copied in behind the header, so the sink gets header plus payload in one
     * buffer.
     */
    private
    void receiveTlsLoop() {

        running = true;

        int rtpHeaderOffset;
        int plainRtpPacketLen;

        byte[] plainRtpPacketData = new byte[1600];
        // Holds the full 1600-byte length of plainRtpPacketData, the bound for header plus
        // payload.
        int plainRtpHeaderLength = plainRtpPacketData.length;
        byte[] receivedBytes = new byte[1600];
        int receivedBytesLength = receivedBytes.length;
        DatagramPacket plainRtpPacketHolder;

        plainRtpPacketHolder = new DatagramPacket(plainRtpPacketData, plainRtpHeaderLength);

        while (running) {

            // While the provider is closing nothing is read: each pass only calls checkPending on
            // the owner and loops again until running is cleared.
            if (provider.closing) {

                // wake up any pending napping packet data owners
                ((PacketOwner)owner).checkPending();

                continue;
            }

            // GET TO SLEEP
            //
            if (paused || connection == null || ((TlsConnection)connection).socket.isClosed()) {

                // The loop sleeps whenever it is paused or has no open socket, and an attach
                // method's notify ends the wait.
                synchronized (this) {

                    try {
                        // Checked again under the monitor: an attach or a stop since the check above notified no one.
                        if (running && (paused || connection == null || ((TlsConnection)connection).socket.isClosed()))
                            this.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A continue here also leaves the synchronized block, releasing the monitor
                    // before the next pass.
                    if (provider.closing) {
                        continue;
                    }
                }
            }

            // Receive
            //
            try {
                // After a wakeup that left no open socket, the else branch logs and sleeps 5 ms
                // instead of reading.
                if (connection != null && !((TlsConnection)connection).socket.isClosed()) {

                    // Reads until the whole header is in, since one read may return fewer bytes
                    // than asked.
                    rtpHeaderOffset = 0;

                    // the RTP header comes first, then a 2-byte big-endian body length, then the body
                    while(rtpHeaderOffset < StunProvider.getStunInfo2().getRtpHeaderLength()) {

                        rtpHeaderOffset += ((TlsConnection)connection).read(plainRtpPacketData, rtpHeaderOffset, StunProvider.getStunInfo2().getRtpHeaderLength() - rtpHeaderOffset);
                    }

                    byte[] rtpPacketLengthInNetworkFlowData = new byte[2];
                    // The two length bytes may also arrive in separate reads.
                    int lengthBytesRead = 0;
                    while (lengthBytesRead < 2) {
                        lengthBytesRead += ((TlsConnection) connection).read(rtpPacketLengthInNetworkFlowData, lengthBytesRead, 2 - lengthBytesRead);
                    }

                    // Example: length bytes 0x01 0x2C give 1*256 + 44 = 300 body bytes; masking
                    // with 0xff keeps a byte above 0x7F from turning the result negative.
                    int packetSizeToRead = ((rtpPacketLengthInNetworkFlowData[0] & 0xff) << 8) | (rtpPacketLengthInNetworkFlowData[1] & 0xff);

                    // A body longer than the 1600-byte receive buffer is read in chunks and thrown
                    // away, for example 2000 bytes as 1600 then 400; the header already read is
                    // dropped with it.
                    if(packetSizeToRead > receivedBytesLength) {

                        // skip the body so the stream stays aligned on the next packet
                        int remainingBytes = packetSizeToRead;
                        while(remainingBytes > 0) {

                            remainingBytes -= ((TlsConnection)connection).read(receivedBytes, 0, Math.min(remainingBytes, receivedBytesLength));
                        }
                        continue;
                    }

                    // Reads the whole body, as with the header, before any of it is used.
                    int numberBytesRead = 0;
                    while(numberBytesRead < packetSizeToRead) {

                        numberBytesRead += ((TlsConnection)connection).read(receivedBytes, numberBytesRead, packetSizeToRead - numberBytesRead);
                    }

                    // Room left after the header: with a 12-byte header this is 1600 - 12 = 1588
                    // payload bytes.
                    int maxPayloadLength = plainRtpHeaderLength - StunProvider.getStunInfo2().getRtpHeaderLength();

                    // With mediaPadding set, the body starts with 4 bytes, and its bytes 2 and 3
                    // give, big-endian, a count of trailing bytes to drop; the payload lies
                    // between. Example: a 200-byte body with bytes 2-3 of 0x00 0x10 gives 200 - 16
                    // - 4 = 180 payload bytes, copied from body offset 4.
                    if (provider.mediaPadding > 0) {

                        // A body under 4 bytes cannot hold that prefix, so it is skipped.
                        if (packetSizeToRead < 4) {
                            continue;
                        }

                        plainRtpPacketLen = packetSizeToRead - (((receivedBytes[2] & 0xff) << 8) | (receivedBytes[3] & 0xff)) - 4;

                        // A negative length, from a drop count too large for the body, or a length
                        // beyond the room after the header discards the packet. The whole body has
                        // already been read, so the next read starts on the next packet.
                        if (plainRtpPacketLen < 0 || plainRtpPacketLen > maxPayloadLength) {
                            continue;
                        }

                        System.arraycopy(receivedBytes, 4,
                                plainRtpPacketData, StunProvider.getStunInfo2().getRtpHeaderLength(), plainRtpPacketLen);
                    }
                    else {

                        // Without mediaPadding the whole body is payload.
                        plainRtpPacketLen = packetSizeToRead;

                        if (plainRtpPacketLen > maxPayloadLength) {
                            continue;
                        }

                        System.arraycopy(receivedBytes, 0,
                                plainRtpPacketData, StunProvider.getStunInfo2().getRtpHeaderLength(), plainRtpPacketLen);
                    }

                    // After the header loop, rtpHeaderOffset equals the header length, so the
                    // total is header plus payload, e.g. 12 + 180 = 192.
                    plainRtpPacketLen += rtpHeaderOffset;

                    // The same buffer and holder are reused for every packet, so their contents
                    // change on the next read after handle returns.
                    plainRtpPacketHolder.setData(plainRtpPacketData);
                    plainRtpPacketHolder.setLength(plainRtpPacketLen);

                    ((PacketHandler)sink).handle(plainRtpPacketHolder);
                }
                else {

                    AppLog.logger.warn("Socket is null or closed waiting 5 ms");

                    sleep(5);
                }
            } catch (SocketTimeoutException e) {

                // The 60 s read timeout lands here; the loop reads again, or ends if running was
                // cleared.
                if (running) {
                    continue;
                }
                else {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {

                // Other failures, an interrupt included, set paused, so the next pass waits until
                // an attach method clears it.
                if (running) {
                    paused = true;
                    continue;
                }
                else {
                    break;
                }
            } catch (Exception e) {

                e.printStackTrace();
                if (running) {
                    paused = true;
                    continue;
                }
                else {
                    break;
                }

            }
        }
    }

    /**
     * Runs the loop chosen by mode. Modes 0 to 2 share one pattern, mode 3 hands over to
     * receiveTlsLoop, and every other value runs the UDP loop; the thread ends when the chosen
     * loop exits.
     */
    @Override
    public final
    void run() {

        switch(mode) {

            // -----------------------------------------------------------------------------------------------------------
            // ---------------------------------------------PTLS------------------------------------------------------
            // -----------------------------------------------------------------------------------------------------------
            case 0:
                // Each stream loop sets running itself, so clearing running before the thread
                // starts does not stop it.
                running = true;

                byte [] plainRtpPacketData;
                int plainRtpPacketLen;
                DatagramPacket plainRtpPacketHolder;

                plainRtpPacketData = new byte [1600];
                plainRtpPacketHolder = new DatagramPacket(plainRtpPacketData, plainRtpPacketData.length);

                while (running) {

                    // Same closing, sleep and receive sequence as receiveTlsLoop, except that the
                    // connection itself delivers a whole packet per call.
                    if (provider.closing) {

                        // wake up any pending napping packet data owners
                        ((PacketOwner) owner).checkPending();

                        continue;
                    }

                    // GET TO SLEEP
                    if (paused || connection == null || ((PtlsConnection) connection).socket.isClosed()) {
                        synchronized (this) {

                            try {
                                // Checked again under the monitor: an attach or a stop since the check above notified no one.
                                if (running && (paused || connection == null || ((PtlsConnection) connection).socket.isClosed()))
                                    this.wait();
                            } catch (Exception e) {
                                // ignored
                            }
                        }

                        if (provider.closing) {
                            continue;
                        }
                    }

                    // Receive
                    try {
                        if (connection != null && !((PtlsConnection) connection).socket.isClosed()) {

                            // With mediaPadding set, receiveWithLength replaces read; either
                            // call's return value is taken as the packet length in
                            // plainRtpPacketData.
                            if (provider.mediaPadding > 0) {

                                plainRtpPacketLen =
                                        ((PtlsConnection) connection).receiveWithLength(plainRtpPacketData);
                            } else {

                                plainRtpPacketLen =
                                        ((PtlsConnection) connection).read(plainRtpPacketData);
                            }

                            // A length above the 1600-byte buffer is dropped, because
                            // DatagramPacket.setLength throws IllegalArgumentException beyond the
                            // buffer. A negative length still reaches setLength, and its exception
                            // pauses the loop through the generic catch.
                            if (plainRtpPacketLen > 1600) {
                                continue;
                            }

                            plainRtpPacketHolder.setData(plainRtpPacketData);
                            plainRtpPacketHolder.setLength(plainRtpPacketLen);

                            ((PacketHandler) sink).handle(plainRtpPacketHolder);
                        }
                    } catch (SocketTimeoutException e) {

                        if (running) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {

                        // As in receiveTlsLoop, a timeout retries and any other failure pauses
                        // until the next attach.
                        if (running) {
                            paused = true;
                            continue;
                        } else {
                            break;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        if (running) {
                            paused = true;
                            continue;
                        } else {
                            break;
                        }

                    }
                }
                break;

            // -----------------------------------------------------------------------------------------------------------
            // -----------------------------------------------RTMP----------------------------------------------------
            // -----------------------------------------------------------------------------------------------------------
            case 1:
                // The RTMP loop mirrors the PTLS one, with PlainTcpConnection as the cast type.
                running = true;

                byte[] plainRtpPacketData_RTMP;
                int plainRtpPacketLen_RTMP;
                DatagramPacket plainRtpPacketHolder_RTMP;

                plainRtpPacketData_RTMP = new byte[1600];
                plainRtpPacketHolder_RTMP = new DatagramPacket(plainRtpPacketData_RTMP, plainRtpPacketData_RTMP.length);

                while (running) {

                    if (provider.closing) {

                        // wake up any pending napping packet data owners
                        ((PacketOwner) owner).checkPending();

                        continue;
                    }

                    // GET TO SLEEP
                    //
                    if (paused || connection == null || ((PlainTcpConnection) connection).socket.isClosed()) {
                        synchronized (this) {

                            try {
                                // Checked again under the monitor: an attach or a stop since the check above notified no one.
                                if (running && (paused || connection == null || ((PlainTcpConnection) connection).socket.isClosed()))
                                    this.wait();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (provider.closing) {
                            continue;
                        }
                    }

                    // Receive
                    //
                    try {
                        if (connection != null && !((PlainTcpConnection) connection).socket.isClosed()) {
                            if (provider.mediaPadding > 0) {

                                plainRtpPacketLen_RTMP =
                                        ((PlainTcpConnection) connection).receiveWithLength(plainRtpPacketData_RTMP);
                            } else {

                                plainRtpPacketLen_RTMP =
                                        ((PlainTcpConnection) connection).read(plainRtpPacketData_RTMP);
                            }

                            // Same guard as the PTLS loop, keeping setLength within the 1600-byte
                            // buffer.
                            if (plainRtpPacketLen_RTMP > 1600) {
                                continue;
                            }

                            plainRtpPacketHolder_RTMP.setData(plainRtpPacketData_RTMP);
                            plainRtpPacketHolder_RTMP.setLength(plainRtpPacketLen_RTMP);

                            ((PacketHandler) sink).handle(plainRtpPacketHolder_RTMP);
                        }
                    } catch (SocketTimeoutException e) {

                        if (running) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {

                        if (running) {
                            paused = true;
                            continue;
                        } else {
                            break;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        if (running) {
                            paused = true;
                            continue;
                        } else {
                            break;
                        }

                    }
                }
                break;

            // -----------------------------------------------------------------------------------------------------------
            // -----------------------------------------------SSL----------------------------------------------------
            // -----------------------------------------------------------------------------------------------------------
            case 2:
                // The SSL loop mirrors the PTLS one with SslConnection; mode 2 is also what the
                // name-only constructor selects.
                running = true;

                byte[] plainRtpPacketData_SSL;
                int plainRtpPacketLen_SSL;
                DatagramPacket plainRtpPacketHolder_SSL;

                plainRtpPacketData_SSL = new byte[1600];
                plainRtpPacketHolder_SSL = new DatagramPacket(plainRtpPacketData_SSL, plainRtpPacketData_SSL.length);

                while (running) {

                    if (provider.closing) {

                        // wake up any pending napping packet data owners
                        ((PacketOwner) owner).checkPending();

                        continue;
                    }

                    // GET TO SLEEP
                    //
                    if (paused || connection == null || ((SslConnection) connection).socket.isClosed()) {
                        synchronized (this) {

                            try {
                                // Checked again under the monitor: an attach or a stop since the check above notified no one.
                                if (running && (paused || connection == null || ((SslConnection) connection).socket.isClosed()))
                                    this.wait();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (provider.closing) {
                            continue;
                        }
                    }

                    // Receive
                    //
                    try {
                        if (connection != null && !((SslConnection) connection).socket.isClosed()) {

                            if (provider.mediaPadding > 0) {

                                plainRtpPacketLen_SSL =
                                        ((SslConnection) connection).receiveWithLength(plainRtpPacketData_SSL);
                            } else {

                                plainRtpPacketLen_SSL =
                                        ((SslConnection) connection).read(plainRtpPacketData_SSL);
                            }

                            if (plainRtpPacketLen_SSL > 1600) {
                                continue;
                            }

                            plainRtpPacketHolder_SSL.setData(plainRtpPacketData_SSL);
                            plainRtpPacketHolder_SSL.setLength(plainRtpPacketLen_SSL);

                            ((PacketHandler) sink).handle(plainRtpPacketHolder_SSL);
                        }
                    } catch (SocketTimeoutException e) {

                        if (running) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {

                        if (running) {
                            paused = true;
                            continue;
                        } else {
                            break;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        if (running) {
                            paused = true;
                            continue;
                        } else {
                            break;
                        }

                    }
                }
                break;

            case 3:
                // Mode 3 needs the header-and-length framing done in receiveTlsLoop.
                receiveTlsLoop();
                return;

            // -----------------------------------------------------------------------------------------------------------
            // --------------------------------------QUIC-------------------------------------------------------------------
            // -----------------------------------------------------------------------------------------------------------
            default:

                // Datagrams are received straight into quicDecData.arr, since the packet is built
                // on that array, which holds up to 2000 bytes.
                ByteArray quicDecData = new ByteArray(2000);
                DatagramPacket quicDataPacketUDP = new DatagramPacket(quicDecData.arr, 2000);
                // The loop also ends when the static SIPProvider.listening goes false, seen after
                // the current receive returns or times out; this loop never checks
                // provider.closing.
                while (SIPProvider.listening && running) {

                    quicDecData.reset();

                    try {
                        // The wait sits inside the try, so an InterruptedException is swallowed
                        // like every other exception and the loop just continues.
                        if (paused || (connection == null) || ((DatagramSocket) connection).isClosed()) {
                            synchronized (this) {
                                // Checked again under the monitor: an attach or a stop since the check above notified no one.
                                if (running && (paused || (connection == null) || ((DatagramSocket) connection).isClosed()))
                                    this.wait();
                            }
                        }
                        // receive shrinks the packet length to each datagram's size, so it is
                        // reset to 2000 before every receive; otherwise a short datagram would cap
                        // the size of the next one.
                        quicDataPacketUDP.setLength(2000);
                        ((DatagramSocket) connection).receive(quicDataPacketUDP);
                        quicDecData.length = quicDataPacketUDP.getLength();

                        Object[] args = new Object[] {
                                DialerUtils.bytesToString(quicDataPacketUDP.getData(), quicDataPacketUDP.getLength())};

                        AppLog.logger.debug("Before decoding QUIC: " + " %s", args);
                        // decode's return value becomes the packet length, so the bytes logged,
                        // copied and forwarded afterwards are the first that many bytes of the
                        // same buffer.
                        quicDataPacketUDP.setLength(((QuicCodec) sink)
                                .decode(quicDataPacketUDP.getData(), 0, quicDataPacketUDP.getLength()));

                        AppLog.logger.debug("After decoding QUIC: " + " %s", DialerUtils
                                        .bytesToString(quicDataPacketUDP.getData(), quicDataPacketUDP.getLength()));

                        quicDecData.copy(quicDataPacketUDP.getData());
                        quicDecData.length = quicDataPacketUDP.getLength();   // decoded length

                        // The datagram's source address is passed along with the decoded bytes.
                        provider.processDatagram(quicDecData, (InetSocketAddress) quicDataPacketUDP.getSocketAddress());
                    } catch (SocketTimeoutException e) {
                        // ignored
                    } catch (InterruptedException e) {
                        // ignored
                    } catch (SocketException e) {
                        // ignored
                    } catch (Exception e) {
                        // ignored
                    }
                }
                break;
        }
    }
}
