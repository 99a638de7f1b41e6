package app.connection;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;

/** TCP connection that carries each message in a TLS application-data record: [0x17 0x03 0x03][2-byte length][payload]. */
public class PtlsConnection extends PlainTcpConnection {

    public void connect(InetSocketAddress address) throws IOException {
        connect(address, 5000);
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        byte[] frame = new byte[length + 5];
        frame[0] = 0x17;
        frame[1] = 0x03;
        frame[2] = 0x03;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) length;
        System.arraycopy(data, offset, frame, 5, length);
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    /** At the end of the stream the connection is gone, so it is closed (readers reopen a closed one). */
    @Override
    public int read(byte[] buf) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[5];
        try {
            in.readFully(head);
            if (head[0] != 0x17) {
                throw new EOFException("not a TLS record");
            }
            int length = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
            in.readFully(buf, 0, length);
            return length;
        } catch (EOFException e) {
            close();
            throw e;
        }
    }
}
