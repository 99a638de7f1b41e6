package app.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Plain TCP signalling connection (the "RTMP" kind): each message goes out as [2-byte length][payload]. */
public class PlainTcpConnection {
    public Socket socket;
    public boolean ready;

    public void connect(InetSocketAddress address, int timeout) throws IOException {
        socket = new Socket();
        socket.connect(address, timeout);
        ready = true;
    }

    public void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        OutputStream out = socket.getOutputStream();
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        System.arraycopy(data, offset, frame, 2, length);
        out.write(frame);
        out.flush();
    }

    /** Reads one message into buf and returns its length. */
    public int read(byte[] buf) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readUnsignedShort();
        in.readFully(buf, 0, length);
        return length;
    }

    /** Reads one message whose bytes 2-3 count the padding after it; leaves the data after the 4-byte prefix at buf[0]. */
    public int receiveWithLength(byte[] buf) throws IOException {
        return dropPadding(buf, read(buf));
    }

    static int dropPadding(byte[] buf, int n) {
        int length = n - (((buf[2] & 0xff) << 8) | (buf[3] & 0xff)) - 4;
        System.arraycopy(buf, 4, buf, 0, length);
        return length;
    }

    public void close() {
        ready = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
