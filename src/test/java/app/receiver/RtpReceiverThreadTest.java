package app.receiver;

import static org.junit.Assert.assertArrayEquals;

import app.connection.PlainTcpConnection;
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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtpReceiverThreadTest {

    @Test
    public void rtpOverPlainTcpReachesTheHandler() throws Exception {
        SIPProvider provider = new SIPProvider(Robolectric.setupService(DialerService.class));
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<>(1);
        RtpReceiverThread thread = new RtpReceiverThread(provider, null,
                p -> got.add(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getLength())), 1);
        thread.start();
        byte[] rtp = {(byte) 0x80, 0, 0, 1, 0, 0, 0, 20, 0, 0, 0, 7, 0x55, 0x66};
        try (ServerSocket server = new ServerSocket(0)) {
            PlainTcpConnection connection = new PlainTcpConnection();
            connection.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 2000);
            try (Socket peer = server.accept()) {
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
}
