// Part of the stand-in servers for the money transfer and top-up peers: a loopback TCP server that serves each client on
// its own thread.
package servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer extends Thread {
    final ServerSocket server;

    LoopbackServer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public int port() {
        return server.getLocalPort();
    }

    abstract void serve(Socket socket);

    // Set, each answer goes out in two parts, its first byte alone and the rest a moment later, as a network may deliver it.
    public volatile boolean split;

    void send(OutputStream out, byte[] answer) throws IOException {
        if (split) {
            out.write(answer, 0, 1);
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(answer, 1, answer.length - 1);
        } else {
            out.write(answer);
        }
        out.flush();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
