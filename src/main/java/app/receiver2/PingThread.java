/*
 * Keeps one TCP signalling connection open at a time, opening a fresh one on each pass of the
 * loop. run blocks on this thread's monitor until DnsCodec.mode is 4 and ByteUtils.isDisabled() is
 * false, then gets a socket from socketManager, pings if no signalling reply address is known yet,
 * and reads one framed reply. A frame is getHeaderLength() header bytes, a two-byte big-endian
 * length, then that many payload bytes; the payload is decoded and passed to
 * provider.processHeader and handleIncomingPacket. The wait has no timeout, so it ends only on a
 * notify or an interrupt of this thread.
 */
package app.receiver2;

import androidx.appcompat.widget.n2_2;

import dns.DnsCodec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import logging.AppLog;
import app.transport.TcpSocketManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public final class PingThread extends Thread {
    /**
     * volatile, so a stop from another thread is seen at the next loop check; the loop also ends
     * when SIPProvider.isRunning is false.
     */
    public volatile boolean running;
    /**
     * Replaced by each createSocket call and closed in the finally block after each pass, whether
     * the frame was read or not.
     */
    public Socket socket;
    public SIPProvider provider;
    public TcpSocketManager socketManager;

    public PingThread(String string) {
        super(string);
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // One 2000-byte buffer is reused for every frame and reset at the top of each pass, so a
        // previous frame's length does not carry over.
        ByteArray data = new ByteArray(2000);
        while (SIPProvider.isRunning && running) {

            data.reset();

            try {
                // wait here until a new connection may be opened
                while (true) {
                    if (DnsCodec.mode == 4 && !ByteUtils.isDisabled()) {
                        socket = socketManager.createSocket(true);
                        // With a 90-second read timeout, a silent server makes a read throw
                        // SocketTimeoutException; the catch prints it, the finally closes the
                        // socket and the next pass opens a new one.
                        socket.setSoTimeout(90 * 1000);
                        // Pings only while the reply address list is empty; otherwise the new
                        // connection is read without sending anything first.
                        if (StunProvider.getStunInfo2().signallingReplySendingAddress.size() == 0) {
                            sendPing(socket);
                        }
                        break;
                    }
                    synchronized (this) {
                        AppLog.logger.debug(" Socket closed.. going to wait", new Object[]{});
                        // Checked again under the monitor: a send that found mode 4 since the check above notified no one.
                        if (!(DnsCodec.mode == 4 && !ByteUtils.isDisabled())) {
                            wait();
                        }
                    }
                }

                AppLog.logger.debug(" Waiting to receive data from : " + " %s", socket);

                int readBytes = 0;
                // The header may arrive over several reads, so this loops until all of it is in;
                // with a header length of 0 the loop is skipped.
                while (readBytes < StunProvider.getStunInfo2().getHeaderLength()) {
                    int read_now = socket.getInputStream().read(data.arr, readBytes, StunProvider.getStunInfo2().getHeaderLength() - readBytes);
                    readBytes += read_now;
                    // A negative read means the stream ended; the EOFException ends this pass
                    // through the catch and finally.
                    if (read_now < 0) {
                        throw new EOFException();
                    }

                }
                // The length is read at offset 0, overwriting the header bytes just read; its two bytes may arrive apart.
                new DataInputStream(socket.getInputStream()).readFully(data.arr, 0, 2);
                // two-byte big-endian payload length
                int length = (data.arr[0] & 255) << 8;
                length |= (data.arr[1] & 255);
                // Two bytes can encode up to 65535. For example 0x01, 0x2C gives 300 and is
                // accepted, while 0x08, 0x00 gives 2048 and is rejected before anything is read
                // into the 2000-byte buffer.
                if (length > data.arr.length) {
                    throw new IOException(" Invalid frame length : " + length + " exceeds buffer size " + data.arr.length);
                }
                data.reset();
                readBytes = 0;
                // The payload is read from index 0, over the two length bytes.
                while (readBytes < length) {
                    int read_now = socket.getInputStream().read(data.arr, readBytes, length - readBytes);
                    readBytes += read_now;
                    if (read_now < 0) {
                        throw new EOFException();
                    }

                }

                data.length = length;
                // decode can change the byte count, so its return value replaces the frame length.
                data.length = ByteUtils.decode(data.arr, data.offset, data.length);

                // processHeader is called only when a header length is configured;
                // handleIncomingPacket gets every frame, including zero-length ones.
                if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                    provider.processHeader(data);
                }

                provider.handleIncomingPacket(data);

            } catch (Exception e) {
                // Every failure, timeouts and ended streams included, is only printed; the finally
                // still closes the socket and the loop continues.
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null && !socket.isClosed())
                        socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when running or SIPProvider.isRunning is false.
        AppLog.logger.error(" OUT OF WHILE ", new Object[]{});
    }

    /**
     * Builds the ping body as CRLF-ended lines (user name, product id, operator id, platform,
     * version, and IMEI when not empty). It transforms the body according to useXorEncoding,
     * encodes it, and writes it in one write with the same header-and-length framing the reader
     * expects.
     */
    public final void sendPing(Socket socket) throws IOException {

        // data holds the random header in the XOR branch; data1 is the body; data2 becomes the
        // outer header and length prefix.
        ByteArray data = new ByteArray(1000);
        ByteArray data1 = new ByteArray(1400);
        ByteArray data2;

        data1.append("PING2U=");

        data1.append(provider.userName).append("\r\n");
        data1.append("P=").append(provider.productId).append("\r\n");
        data1.append("O=").append(provider.operatorId).append("\r\n");
        data1.append("ANDROID").append("\r\n");
        data1.append("V=").append(SIPProvider.getVersion()).append("\r\n");
        if (!provider.imei.isEmpty())
            data1.append("IMEI=").append(provider.imei)
                    .append("\r\n");

        // Both branches change the body only when a header length is configured. The XOR branch
        // pads it, then masks it with a random header; the other branch scrambles it, prepends the
        // fixed HEADER, then pads it.
        if (StunProvider.getStunInfo2().useXorEncoding) {
            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                int start_len = data1.length;
                byte[] arr = data1.arr;
                int of = data1.offset;

                // The padding target comes from n2_2.b(100, start_len). Bytes from start_len up to
                // the target are filled with random values, and the body stays unpadded when the
                // target reaches 1400, data1's capacity.
                int target_len = n2_2.b(100, start_len);	//try random padding
                if (target_len < 1400) {
                    for (int i = start_len; i < target_len; i++)
                        arr[i + of] = (byte) (DialerUtils.randomInt() & 0xff);
                    data1.length = target_len;
                }

                data.reset();
                for (int i = 0; i < StunProvider.getStunInfo2().getHeaderLength(); i++) {
                    // For a non-negative randomInt each byte lies in 1..135; for example, 269 %
                    // 135 + 1 = 135.
                    int ran = DialerUtils.randomInt() % 135;
                    ran += 1;
                    data.appendByte(ran);
                }
                data1.prepend(data);

                // xor the payload with the random header bytes
                int len2 = data1.length;
                arr = data1.arr;
                int oc3 = data1.offset;
                // Body byte i is XORed with header byte i % H, where H is the header length. With
                // H = 4, byte 9 uses header byte 1. The header bytes themselves are left as they
                // are, and because XOR is its own inverse, running the same loop again with them
                // restores the body.
                for (int i = StunProvider.getStunInfo2().getHeaderLength(); i < len2; i++) {
                    arr[i + oc3] ^= arr[i % StunProvider.getStunInfo2().getHeaderLength() + oc3];
                }
            }

        } else {

            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {

                // Scrambling happens before HEADER is prepended, so the header bytes are not
                // scrambled.
                SIPProvider.scramble(data1);

                data1.prepend(StunProvider.getStunInfo2().HEADER);

                // When HEADER has more than three bytes, its fourth byte is overwritten with a
                // random value from 176 to 190.
                if (StunProvider.getStunInfo2().HEADER.getLength() > 3) {
                    Random r = new Random();
                    int i1 = 176 + r.nextInt(15);
                    data1.arr[data1.offset + 3] = (byte) i1;
                }

                // append random padding

                int ran = DialerUtils.randomInt() % 100;
                int start_len = data1.length;
                byte[] arr = data1.arr;
                int of = data1.offset;

                int random_len = start_len + ran;
                if (random_len < 2000) {
                    for (int i = start_len; i < random_len; i++)
                        arr[i + of] = (byte) (DialerUtils.randomInt() & 0xff);
                    data1.length = random_len;
                }


            }
        }

        // Sized for H prefix bytes plus the two length bytes.
        data2 = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);

        byte[] prefix = SIPProvider.getPingPrefix();
        if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
            // Copies at most H bytes of the ping prefix; any header bytes past a shorter prefix
            // are random. With H = 6 and a 4-byte prefix, bytes 0–3 come from the prefix and bytes
            // 4–5 are random.
            System.arraycopy(prefix, 0, data2.arr, 0, prefix.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : prefix.length);

            for (int i = prefix.length; i < StunProvider.getStunInfo2().getHeaderLength(); i++)
                data2.arr[i] = (byte) (DialerUtils.randomInt() & 0xff);
        }
        // The length written into the frame is the one after encode, since encode can change the
        // byte count.
        data1.length = ByteUtils.encode(data1.arr, data1.offset, data1.length);

        // Big-endian: a 300-byte body gives 0x01 then 0x2C.
        data2.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((data1.length >> 8) & 0xFF);
        data2.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) ((data1.length) & 0xFF);

        data2.length = StunProvider.getStunInfo2().getHeaderLength() + 2;

        // The prefix goes in front of the body, so the whole frame leaves in a single write
        // followed by a flush.
        data1.prepend(data2);

        socket.getOutputStream().write(data1.arr, data1.offset, data1.length);
        socket.getOutputStream().flush();
        AppLog.logger.debug("Ping sent to  %s", socket);

    }

}
