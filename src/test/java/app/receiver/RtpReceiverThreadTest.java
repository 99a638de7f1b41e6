/*
 * Sends one RTP packet to a started receiver thread over a real loopback socket and checks that
 * the handler gets the same bytes. Each test opens a server socket, connects the app's plain TCP
 * or TLS connection to it, and attaches that connection to the thread. From the accepted peer it
 * then writes a two-byte length prefix, 0 then the packet length, followed by the packet. The
 * handler copies each packet into a one-slot queue that the test polls for up to five seconds. The
 * finally block clears running and interrupts the thread so it does not outlive the test.
 */
package app.receiver;

import static org.junit.Assert.assertArrayEquals;

import app.connection.PlainTcpConnection;
import app.connection.TlsConnection;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class RtpReceiverThreadTest {
    /**
     * A 14-byte packet; its length, 14, fits in the prefix's second byte, so the first prefix byte
     * is always 0 here.
     */
    private final byte[] rtp = {(byte) 0x80, 0, 0, 1, 0, 0, 0, 20, 0, 0, 0, 7, 0x55, 0x66};

    /** A receiver of the given media kind, for a new service's provider, that puts each packet it hands on into got. */
    private static RtpReceiverThread startedReceiver(int kind, BlockingQueue<byte[]> got) {
        SIPProvider provider = new SIPProvider(Robolectric.setupService(DialerService.class));
        RtpReceiverThread thread = new RtpReceiverThread(provider, null,
                p -> got.add(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getLength())), kind);
        thread.start();
        return thread;
    }

    @Test
    public void rtpOverPlainTcpReachesTheHandler() throws Exception {
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<>(1);
        RtpReceiverThread thread = startedReceiver(1, got);
        try (ServerSocket server = new ServerSocket(0)) {
            PlainTcpConnection connection = new PlainTcpConnection();
            connection.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 2000);
            try (Socket peer = server.accept()) {
                // The connection is attached only once both ends exist, so the thread's first read
                // is of bytes the peer is about to write.
                thread.attachRtmpConnection(connection, 0);
                OutputStream out = peer.getOutputStream();
                out.write(new byte[] {0, (byte) rtp.length});
                out.write(rtp);
                out.flush();
                assertArrayEquals(rtp, got.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            thread.running = false;
            thread.interrupt();
        }
    }

    @Test
    public void rtpOverTlsWhoseLengthComesInTwoReadsReachesTheHandler() throws Exception {
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<>(1);
        RtpReceiverThread thread = startedReceiver(3, got);
        // accept and the server's handshake run on another thread, because on this thread they
        // would block before the client could connect.
        try (ServerSocket server = switchstub.SwitchStandIn.tlsContext("stubs/switchstub/switch.p12", "changeit")
                .getServerSocketFactory().createServerSocket(0)) {
            FutureTask<Socket> accepted = new FutureTask<>(() -> {
                SSLSocket s = (SSLSocket) server.accept();
                s.startHandshake();
                return s;
            });
            new Thread(accepted).start();
            TlsConnection connection = new TlsConnection();
            connection.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 2000);
            try (Socket peer = accepted.get(5, TimeUnit.SECONDS)) {
                thread.attachTlsConnection(connection, 0);
                OutputStream out = peer.getOutputStream();
                // The prefix's first byte is flushed on its own and the second follows 200 ms
                // later, so the reader gets the length split across two reads and must join them
                // before it reads 14 packet bytes.
                out.write(0);
                out.flush();
                Thread.sleep(200);
                out.write(rtp.length);
                out.write(rtp);
                out.flush();
                assertArrayEquals(rtp, got.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            thread.running = false;
            thread.interrupt();
        }
    }
}
