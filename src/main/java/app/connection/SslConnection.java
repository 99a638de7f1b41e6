package app.connection;

import java.io.DataInputStream;
import java.io.IOException;

/** TLS connection that carries each message as [2-byte length][payload]. */
public class SslConnection extends TlsConnection {

    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        System.arraycopy(data, offset, frame, 2, length);
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    public int read(byte[] buf) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readUnsignedShort();
        in.readFully(buf, 0, length);
        return length;
    }

    public int receiveWithLength(byte[] buf) throws IOException {
        return PlainTcpConnection.dropPadding(buf, read(buf));
    }
}
