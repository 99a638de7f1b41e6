/*
 * Runs one of two network jobs on its own thread, chosen by mode. The packet constructor (mode 2)
 * stores the request and starts at once. Its run sends the request to the SIP server's port plus
 * one and reads the reply on a second connection to port plus two. Frames in each direction are a
 * header, a two-byte length and an encoded body, and the decoded reply goes to
 * SIPProvider.processDatagram. The site-check constructor leaves starting to the caller; modes 0
 * and 1 send DialerConfig.buildRequest to port 443 of a host and raise the owner's score when any
 * response bytes come back.
 */
package app.sync;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import logging.AppLog;

public final class ConnectionThread extends Thread {
    /**
     * Holds the host name in a site check and the receiving Socket in the packet exchange, so each
     * use casts it.
     */
    public Object host;
    /**
     * Sending connection in the packet exchange, and the only connection of a site check.
     */
    public Socket socket;
    /**
     * A SIPProvider or a DialerConfig, depending on the constructor; run casts it to match the
     * mode.
     */
    public final Runnable owner;
    public final int mode;
    /**
     * ByteArray packet in the packet exchange, resolved InetAddress in a site check.
     */
    public Serializable payload;

    /**
     * Sends a copy of the given packet over TCP and hands the reply to the SIP provider.
     */
    public ConnectionThread(SIPProvider sipProvider, ByteArray req) {
        // Mode 2 has no case of its own and runs the default branch.
        this.mode = 2;
        this.owner = sipProvider;
        // The request goes into a new 2000-byte buffer through ByteArray.copy; run later encodes
        // and prepends in that buffer.
        ByteArray ba = new ByteArray(2000);
        this.payload = ba;
        ba.copy(req);
        // The thread starts from the constructor, so calling start again would throw
        // IllegalThreadStateException.
        start();
    }

    /**
     * Site checker: mode 1 checks m.facebook.com, any other mode www.google.com.
     */
    public ConnectionThread(DialerConfig config, int checkerMode) {
        // This constructor does not start the thread.
        this.mode = checkerMode;
        switch (checkerMode) {
            case 1:
                this.owner = config;
                this.host = "m.facebook.com";
                break;
            default:
                this.owner = config;
                this.host = "www.google.com";
                break;
        }
    }

    public final void run() {
        int len;
        switch (this.mode) {
            default:
                try {
                    Socket socket = new Socket();
                    this.socket = socket;
                    // Both connections allow 2 seconds to connect. Only the receiving one set up
                    // next gets a 10-second read timeout; a slower reply throws into the catch.
                    socket.connect(new InetSocketAddress(SIPProvider.serverAddress.getAddress(), SIPProvider.serverAddress.getPort() + 1), 2000);
                    this.socket.setTcpNoDelay(true);
                    Socket socket2 = new Socket();
                    this.host = socket2;
                    socket2.connect(new InetSocketAddress(SIPProvider.serverAddress.getAddress(), SIPProvider.serverAddress.getPort() + 2), 2000);
                    ((Socket) this.host).setTcpNoDelay(true);
                    ((Socket) this.host).setSoTimeout(10000);
                    // Send prefix is the header followed by a two-byte length. With header length
                    // 8 the prefix is 10 bytes, and the length bytes sit at indices 8 and 9.
                    ByteArray sendingByteArray = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);
                    byte[] prefix = SIPProvider.getHeaderBytes();
                    if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                        // Header bytes from SIPProvider.getHeaderBytes are cut to the header
                        // length, and any positions they don't reach get random bytes. With 4
                        // known bytes and header length 8, 4 are copied and 4 are random.
                        System.arraycopy(prefix, 0, sendingByteArray.arr, 0, prefix.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : prefix.length);
                        for (int i = prefix.length; i < StunProvider.getStunInfo2().getHeaderLength(); i++) {
                            sendingByteArray.arr[i] = (byte) (DialerUtils.randomInt() & 255);
                        }
                    }
                    ByteArray bArr = (ByteArray) this.payload;
                    // The length is written only after encoding, since the prefix must announce
                    // the encoded size, not the original one.
                    int encSize = ByteUtils.encode(bArr.arr, bArr.offset, bArr.length);
                    bArr.length = encSize;
                    // Big-endian: encSize 300 gives the bytes 1 and 44.
                    sendingByteArray.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((encSize >> 8) & 255);
                    sendingByteArray.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (encSize & 255);
                    sendingByteArray.length = StunProvider.getStunInfo2().getHeaderLength() + 2;
                    ((ByteArray) this.payload).prepend(sendingByteArray);
                    // bArr and payload are the same object, so this writes whatever prepend left
                    // in the buffer, prefix included.
                    this.socket.getOutputStream().write(bArr.arr, bArr.offset, bArr.length);
                    this.socket.getOutputStream().flush();
                    AppLog.logger.info("Balance Packet sent using TCP length  %s", new Object[]{((ByteArray) this.payload).length});
                    ByteArray rcvdByteArray = new ByteArray(2000);
                    int headerRead = 0;
                    // The incoming header is read and dropped: the two length bytes read next
                    // overwrite indices 0 and 1. This loop also ends quietly at end of stream.
                    while (headerRead < StunProvider.getStunInfo2().getHeaderLength() && (len = ((Socket) this.host).getInputStream().read(rcvdByteArray.arr, headerRead, StunProvider.getStunInfo2().getHeaderLength() - headerRead)) >= 0) {
                        headerRead += len;
                    }
                    // readFully waits for both length bytes and throws EOFException if the stream
                    // ends first.
                    new DataInputStream(((Socket) this.host).getInputStream()).readFully(rcvdByteArray.arr, 0, 2);
                    // Bytes 1 and 44 give a frame length of 300.
                    int frameLength = ((rcvdByteArray.arr[0] & 255) << 8) | (rcvdByteArray.arr[1] & 255);
                    // A frame longer than the 2000-byte buffer is refused before the body loop
                    // could write past its end.
                    if (frameLength > rcvdByteArray.arr.length) {
                        throw new IOException("Packet length " + frameLength + " exceeds buffer size " + rcvdByteArray.arr.length);
                    }
                    rcvdByteArray.reset();
                    int bodyRead = 0;
                    // Stops at end of stream, so length reflects the bytes actually received,
                    // possibly fewer than frameLength.
                    while (bodyRead < frameLength) {
                        int n = ((Socket) this.host).getInputStream().read(rcvdByteArray.arr, bodyRead, ((frameLength - bodyRead)));
                        if (n < 0) {
                            break;
                        }
                        bodyRead += n;
                    }
                    rcvdByteArray.length = bodyRead;
                    // Decoding covers only the bytes received, and its result is the length
                    // processDatagram sees.
                    int decSize = ByteUtils.decode(rcvdByteArray.arr, rcvdByteArray.offset, bodyRead);
                    rcvdByteArray.length = decSize;
                    AppLog.logger.debug("Balance Packet read using TCP length  %s", new Object[]{Integer.valueOf(rcvdByteArray.length)});
                    ((SIPProvider) this.owner).processDatagram(rcvdByteArray, SIPProvider.serverAddress);
                } catch (Exception e2) {
                    // Any failure here, from connect to the length check, is only printed, and
                    // processDatagram is not called.
                    e2.printStackTrace();
                } finally {
                    // In this branch host is a Socket or still null, since the packet constructor
                    // never sets it. Both sockets are closed whether or not the exchange worked.
                    Socket tcpSocket = (Socket) this.host;
                    if (tcpSocket != null && !tcpSocket.isClosed()) {
                        try {
                            ((Socket) this.host).close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    }
                    if (this.socket != null && !this.socket.isClosed()) {
                        try {
                            this.socket.close();
                        } catch (IOException e5) {
                            e5.printStackTrace();
                        }
                    }
                }
                // Returning skips the closing block after the switch; both sockets were already
                // closed above.
                return;
            case 0:
                DialerConfig conf = (DialerConfig) this.owner;
                try {
                    // Resolution runs on this thread, and an unknown host is logged by the catch
                    // below.
                    this.payload = InetAddress.getByName((String) this.host);
                    // The connect has no timeout of its own; the 3-second limit applies only to
                    // reads.
                    this.socket = new Socket((InetAddress) this.payload, 443);
                    this.socket.setSoTimeout(3000);
                    OutputStream os = this.socket.getOutputStream();
                    os.write(DialerConfig.buildRequest());
                    int count = DialerConfig.countResponseBytes(this.socket.getInputStream());
                    AppLog.logger.info("[" + conf.label + "] val: " + conf.score + " Google site checker byte count: " + count, new Object[0]);
                    if (count > 0) {
                        // Mode 0 adds 100 and mode 1 adds 1, so one success of each raises the
                        // score by 101.
                        conf.score += 100;
                    }
                } catch (UnknownHostException e) {
                    AppLog.error(e);
                } catch (IOException e) {
                    AppLog.error(e);
                }
                // break rather than return, so the socket is closed after the switch.
                break;
            // Same steps as mode 0 with a smaller increment. Being the last case, it reaches the
            // close after the switch without a break.
            case 1:
                DialerConfig conf2 = (DialerConfig) this.owner;
                try {
                    this.payload = InetAddress.getByName((String) this.host);
                    this.socket = new Socket((InetAddress) this.payload, 443);
                    this.socket.setSoTimeout(3000);
                    OutputStream os2 = this.socket.getOutputStream();
                    os2.write(DialerConfig.buildRequest());
                    int count2 = DialerConfig.countResponseBytes(this.socket.getInputStream());
                    AppLog.logger.info("[" + conf2.label + "] val: " + conf2.score + " Site checker byte count: " + count2, new Object[0]);
                    if (count2 > 0) {
                        conf2.score++;
                    }
                } catch (UnknownHostException e3) {
                    AppLog.error(e3);
                } catch (IOException e4) {
                    AppLog.error(e4);
                }
        }
        // Only the site checks (modes 0 and 1) come here: their socket is closed whatever the check gave.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e5) {
                e5.printStackTrace();
            }
        }
    }
}
