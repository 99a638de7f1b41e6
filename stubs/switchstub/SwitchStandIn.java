// Stands in for the voice switch's signalling side (UDP and TCP framings) on loopback: it undoes the
// transport's framing, header and scrambling, answers each REGISTER with 200 OK for a user listed in
// its data file (one name a line) and with 403 Forbidden otherwise, and frames the answer the same way.
package switchstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public final class SwitchStandIn {
    private final Set<String> users = new HashSet<>();
    private final byte[] header;

    /** usersFile: the known users; header: the provisioned signalling header (may be empty). */
    public SwitchStandIn(String usersFile, String header) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            if (!line.trim().isEmpty()) {
                users.add(line.trim());
            }
        }
        this.header = header.getBytes(StandardCharsets.US_ASCII);
    }

    /** Datagrams: [header][scrambled message]. Returns the port. */
    public int startUdp() throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            byte[] buf = new byte[2000];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] answer = answer(buf, 0, p.getLength());
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            }
        });
        return socket.getLocalPort();
    }

    /** Streams: [header-length prefix][2-byte length][base64 of [header][scrambled message]]. Returns the port. */
    public int startTcp() throws IOException {
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                daemon(() -> {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    while (true) {
                        byte[] prefix = new byte[header.length];
                        in.readFully(prefix);
                        byte[] body = new byte[in.readUnsignedShort()];
                        in.readFully(body);
                        byte[] message = Base64.getDecoder().decode(body);
                        byte[] answer = answer(message, 0, message.length);
                        if (answer != null) {
                            byte[] encoded = Base64.getEncoder().encode(answer);
                            byte[] frame = new byte[prefix.length + 2 + encoded.length];
                            System.arraycopy(prefix, 0, frame, 0, prefix.length);
                            frame[prefix.length] = (byte) (encoded.length >> 8);
                            frame[prefix.length + 1] = (byte) encoded.length;
                            System.arraycopy(encoded, 0, frame, prefix.length + 2, encoded.length);
                            out.write(frame);
                            out.flush();
                        }
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    private byte[] answer(byte[] data, int off, int len) {
        byte[] message = new byte[len - header.length];
        System.arraycopy(data, off + header.length, message, 0, message.length);
        scramble(message);
        String request = new String(message, StandardCharsets.US_ASCII);
        if (!request.startsWith("REGISTER ")) {
            return null;
        }
        int from = request.indexOf("From: <sip:") + 11;
        String user = request.substring(from, request.indexOf('@', from));
        StringBuilder reply = new StringBuilder(users.contains(user) ? "SIP/2.0 200 OK\r\n" : "SIP/2.0 403 Forbidden\r\n");
        for (String line : request.split("\r\n")) {
            if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("To:") || line.startsWith("Call-ID:")
                    || line.startsWith("CSeq:") || line.startsWith("Expires:")) {
                reply.append(line).append("\r\n");
            }
        }
        reply.append("Content-Length: 0\r\n\r\n");
        byte[] body = reply.toString().getBytes(StandardCharsets.US_ASCII);
        scramble(body);
        byte[] framed = new byte[header.length + body.length];
        System.arraycopy(header, 0, framed, 0, header.length);
        System.arraycopy(body, 0, framed, header.length, body.length);
        return framed;
    }

    private void scramble(byte[] b) {
        for (int i = 0; header.length > 0 && i < b.length; i++) {
            b[i] ^= header[i % header.length];
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** args: usersFile header; prints the UDP and TCP ports and serves until stopped. */
    public static void main(String[] args) throws Exception {
        SwitchStandIn s = new SwitchStandIn(args[0], args.length > 1 ? args[1] : "");
        System.out.println("udp " + s.startUdp() + " tcp " + s.startTcp());
        Thread.currentThread().join();
    }
}
