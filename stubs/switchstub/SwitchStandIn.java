// Stands in for the voice switch's signalling side (UDP, plain, QUIC-shaped or answered as DNS replies, and each stream framing: TCP, TLS, SSH, MQTT, PTLS, RTMP, SSL) on loopback: it undoes the
// transport's framing, header and scrambling, has the switch of standin.SwitchStandIn answer the request (REGISTER: 200 OK for an
// account of its data file, 403 Forbidden otherwise; calls, PIN checks, rates), and frames the answer the same way.
package switchstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SwitchStandIn {
    /** The switch that answers what arrives over these transports. */
    private final standin.SwitchStandIn switchData;
    private final byte[] header;
    /** Every message read, after its framing, header and scrambling are undone. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Stream connections accepted, and those of them the dialer has not closed. */
    public final java.util.concurrent.atomic.AtomicInteger accepted = new java.util.concurrent.atomic.AtomicInteger(), open = new java.util.concurrent.atomic.AtomicInteger();

    /** dataFile: the switch's accounts, rates and numbers (standin.SwitchStandIn); header: the provisioned signalling header (may be empty). */
    public SwitchStandIn(String dataFile, String header) throws IOException {
        this.switchData = new standin.SwitchStandIn(0, dataFile);
        this.header = header.getBytes(StandardCharsets.US_ASCII);
    }

    /** Datagrams: [header][scrambled message]. Returns the port. */
    public int startUdp() throws IOException {
        return startDatagrams(false, false, 0);
    }

    /** dnsShaped: each answer goes back as the TXT data of a DNS reply (the DNS-shaped UDP kind, 106 or extension "110"). */
    public int startUdp(boolean dnsShaped) throws IOException {
        return startDatagrams(false, dnsShaped, 0);
    }

    /**
     * QUIC short-header datagrams: [flags: 0x40 | packet number length - 1][8-byte connection ID][packet number][header][scrambled message];
     * the answer goes back to the sender's connection ID with this side's next packet number. Returns the port.
     */
    public int startQuic() throws IOException {
        return startDatagrams(true, false, 0);
    }

    private int startDatagrams(boolean quic, boolean dnsShaped, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        daemon(() -> {
            byte[] buf = new byte[2000];
            for (int packetNumber = 1; !socket.isClosed(); packetNumber++) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                int skip = quic ? 1 + 8 + (buf[0] & 0x03) + 1 : 0;
                byte[] answer = answer(buf, skip, p.getLength() - skip);
                if (answer != null && quic) {
                    byte[] packet = new byte[1 + 8 + 4 + answer.length];
                    packet[0] = 0x43;
                    System.arraycopy(buf, 1, packet, 1, 8);
                    for (int i = 0; i < 4; i++) {
                        packet[9 + i] = (byte) (packetNumber >> (24 - 8 * i));
                    }
                    System.arraycopy(answer, 0, packet, 13, answer.length);
                    answer = packet;
                }
                if (answer != null) {
                    answer = dnsShaped ? dnsReply(answer) : answer;
                    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            }
        });
        return socket.getLocalPort();
    }

    /**
     * Streams, one framing per kind: "tcp" [header-length prefix][2-byte length][base64 of message],
     * "framed" the same without base64, "ssh" [4-byte length][padding length][message][padding],
     * "mqtt" PUBLISH [0x30][remaining length][empty topic][message], "ptls" TLS records [0x17 3 3][2-byte length][message],
     * "rtmp" and "ssl" [2-byte length][message], "http" an HTTP head with Content-Length, then the message (extension "504"). tls: the server context when the stream runs over TLS, else null. Returns the port.
     */
    public int startStream(String kind, SSLContext tls) throws IOException {
        ServerSocket server = tls != null ? tls.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress())
                : new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                accepted.incrementAndGet();
                open.incrementAndGet();
                daemon(() -> {
                    try (Socket connection = s) {
                        DataInputStream in = new DataInputStream(connection.getInputStream());
                        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                        while (true) {
                            byte[] prefix = new byte[header.length];
                            byte[] message = read(kind, in, prefix);
                            byte[] answer = answer(message, 0, message.length);
                            if (answer != null) {
                                write(kind, out, prefix, answer);
                            }
                        }
                    } finally {
                        open.decrementAndGet();
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    private static byte[] read(String kind, DataInputStream in, byte[] prefix) throws IOException {
        byte[] body;
        switch (kind) {
            case "ssh": {
                int length = in.readInt();
                int padding = in.readUnsignedByte();
                body = new byte[length - 1 - padding];
                in.readFully(body);
                in.skipBytes(padding);
                return body;
            }
            case "mqtt": {
                in.readUnsignedByte();
                int remaining = 0;
                for (int shift = 0, digit = 0x80; (digit & 0x80) != 0; shift += 7) {
                    digit = in.readUnsignedByte();
                    remaining |= (digit & 0x7F) << shift;
                }
                in.skipBytes(in.readUnsignedShort());
                body = new byte[remaining - 2];
                break;
            }
            case "ptls":
                in.skipBytes(3);
                body = new byte[in.readUnsignedShort()];
                break;
            case "rtmp":
            case "ssl":
                body = new byte[in.readUnsignedShort()];
                break;
            case "http": {
                int length = 0;
                for (String line = in.readLine(); !"".equals(line); line = in.readLine()) {
                    if (line == null) {
                        throw new java.io.EOFException();
                    } else if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                body = new byte[length];
                break;
            }
            default:
                in.readFully(prefix);
                body = new byte[in.readUnsignedShort()];
        }
        in.readFully(body);
        return kind.equals("tcp") ? Base64.getDecoder().decode(body) : body;
    }

    private static void write(String kind, DataOutputStream out, byte[] prefix, byte[] answer) throws IOException {
        switch (kind) {
            case "ssh":
                out.writeInt(1 + answer.length + 4);
                out.writeByte(4);
                out.write(answer);
                out.writeInt(0);
                break;
            case "mqtt":
                out.writeByte(0x30);
                for (int remaining = answer.length + 2; ; ) {
                    int digit = remaining % 128;
                    remaining /= 128;
                    out.writeByte(remaining > 0 ? digit | 0x80 : digit);
                    if (remaining == 0) {
                        break;
                    }
                }
                out.writeShort(0);
                out.write(answer);
                break;
            case "ptls":
                out.write(new byte[]{0x17, 3, 3});
                out.writeShort(answer.length);
                out.write(answer);
                break;
            case "rtmp":
            case "ssl":
                out.writeShort(answer.length);
                out.write(answer);
                break;
            case "http":
                out.writeBytes("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length + "\r\n\r\n");
                out.write(answer);
                break;
            default:
                byte[] body = kind.equals("tcp") ? Base64.getEncoder().encode(answer) : answer;
                out.write(prefix);
                out.writeShort(body.length);
                out.write(body);
        }
        out.flush();
    }

    /** DNS over HTTPS: GET /resolve?name=<base64url message>, answered as JSON TXT records of the base64 answer. Returns the port. */
    public int startDnsOverHttps(SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/resolve", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] message = Base64.getUrlDecoder().decode(query.substring(query.indexOf("name=") + 5).split("&")[0]);
            byte[] answer = answer(message, 0, message.length);
            String data = answer == null ? "" : Base64.getEncoder().encodeToString(answer);
            StringBuilder json = new StringBuilder("{\"Status\":0,\"Answer\":[");
            for (int i = 0; i < data.length(); i += 255) {
                json.append(i == 0 ? "" : ",").append("{\"type\":16,\"data\":\"\\\"").append(data, i, Math.min(data.length(), i + 255)).append("\\\"\"}");
            }
            byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** A DNS reply with one TXT answer (root name) whose strings hold data. */
    public static byte[] dnsReply(byte[] data) {
        java.io.ByteArrayOutputStream txt = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            txt.write(n);
            txt.write(data, i, n);
        }
        java.nio.ByteBuffer reply = java.nio.ByteBuffer.allocate(23 + txt.size());
        reply.putShort((short) 0).putShort((short) 0x8180).putShort((short) 0).putShort((short) 1).putInt(0);
        reply.put((byte) 0).putShort((short) 16).putShort((short) 1).putInt(60).putShort((short) txt.size()).put(txt.toByteArray());
        return reply.array();
    }

    /** The TLS context of the test certificate in keyStore (PKCS12). */
    public static SSLContext tlsContext(String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private byte[] answer(byte[] data, int off, int len) {
        byte[] message = new byte[len - header.length];
        System.arraycopy(data, off + header.length, message, 0, message.length);
        scramble(message);
        String request = new String(message, StandardCharsets.US_ASCII);
        received.add(request);
        byte[] body;
        try {
            body = request.startsWith("SIP/2.0") ? null : switchData.answer(request).getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            return null;
        }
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

    /** args: dataFile header [DNS-shaped UDP port (0: any) [keyStore password]]; prints the ports and serves until stopped. */
    public static void main(String[] args) throws Exception {
        SwitchStandIn s = new SwitchStandIn(args[0], args.length > 1 ? args[1] : "");
        int dnsPort = s.startDatagrams(false, true, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("udp " + s.startUdp() + " quic " + s.startQuic() + " dns " + dnsPort);
        for (String kind : new String[]{"tcp", "framed", "ssh", "mqtt", "ptls", "rtmp", "http"}) {
            System.out.println(kind + " " + s.startStream(kind, null));
        }
        if (args.length > 4) {
            SSLContext tls = tlsContext(args[3], args[4]);
            System.out.println("tls " + s.startStream("framed", tls) + " ssl " + s.startStream("ssl", tls) + " doh " + s.startDnsOverHttps(tls));
        }
        Thread.currentThread().join();
    }
}
