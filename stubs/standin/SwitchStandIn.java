// Stands in for the voice switch (SIP over UDP): registration with balance, SMS, group and presence requests,
// PIN checks, call rates, and calls to the numbers it knows (it can also ring the dialer), whose audio it sends over the media transport
// the dialer names (in its INVITE, or in its 200 to a ring). It answers from the request and from the accounts and rates in switch-data.txt.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SwitchStandIn extends Thread {
    public final DatagramSocket socket;
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String[]> data = new ArrayList<>();
    private volatile java.net.SocketAddress client;
    private volatile java.io.Closeable media;

    /**
     * Sends the call's audio until BYE over the media transport the dialer names ("m=audio 0 <code>", its provisioned media kind,
     * in its INVITE or in its 200 to a ring): RTP with mu-law of a tone whose pitch comes from the number, one packet each 20 ms. Streams: [2-byte length][RTP]
     * over TCP (RTMP 122 and any other code) or TLS (SSL 123, TLS 104), in a TLS record header over TCP (PTLS 121). DNS-shaped UDP
     * (106) and DNS over HTTPS (112) answer each request with the next packet, as a DNS response's TXT answer or a JSON DoH answer.
     * Returns the port.
     */
    private int streamTone(String number, int kind) throws Exception {
        double hz = 300 + Math.abs(number.hashCode() % 500);
        long start = System.currentTimeMillis();
        int[] next = {0};
        if (kind == 106) {
            DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            media = server;
            daemon(() -> {
                DatagramPacket p = new DatagramPacket(new byte[100], 100);
                while (true) {
                    server.receive(p);
                    byte[] answer = switchstub.SwitchStandIn.dnsReply(rtp(hz, next[0]++, start));
                    server.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            });
            return server.getLocalPort();
        }
        if (kind == 112) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server.createContext("/", exchange -> {
                String data = Base64.getEncoder().encodeToString(rtp(hz, next[0]++, start));
                byte[] body = ("{\"Status\": 0, \"Answer\": [{\"type\": 16, \"data\": \"\\\"" + data + "\\\"\"}]}")
                        .getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            media = () -> server.stop(0);
            return server.getAddress().getPort();
        }
        java.net.ServerSocket server = kind == 104 || kind == 123
                ? tls().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())
                : new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        media = server;
        daemon(() -> {
            try (java.net.Socket s = server.accept()) {
                java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
                while (!server.isClosed()) {
                    byte[] frame = rtp(hz, next[0]++, start);
                    if (kind == 121) {
                        out.write(new byte[] {0x17, 3, 3});
                    }
                    out.writeShort(frame.length);
                    out.write(frame);
                    out.flush();
                }
            }
        });
        return server.getLocalPort();
    }

    /** RTP packet seq of the tone, given out no sooner than its time in the call. */
    private static byte[] rtp(double hz, int seq, long start) throws IOException {
        try {
            Thread.sleep(Math.max(0, start + 20L * seq - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
        byte[] frame = new byte[12 + 160];
        frame[0] = (byte) 0x80;
        frame[2] = (byte) (seq >> 8);
        frame[3] = (byte) seq;
        for (int i = 0; i < 160; i++) {
            frame[12 + i] = mulaw((int) (8000 * Math.sin(2 * Math.PI * hz * (seq * 160 + i) / 8000)));
        }
        return frame;
    }

    private static SSLContext tls() throws Exception {
        return switchstub.SwitchStandIn.tlsContext("stubs/switchstub/switch.p12", "changeit");
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static byte mulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        return (byte) ~(sign | exponent << 4 | (magnitude >> (exponent + 3)) & 0x0f);
    }

    public SwitchStandIn(int port, String dataFile) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                data.add(line.trim().split("\\s+"));
            }
        }
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        new SwitchStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/standin/switch-data.txt").run();
    }

    private String[] find(String kind, String key) {
        for (String[] row : data) {
            if (row[0].equals(kind) && key.startsWith(row[1])) {
                return row;
            }
        }
        return null;
    }

    public void run() {
        byte[] buf = new byte[4000];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String request = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                received.add(request);
                client = p.getSocketAddress();
                if (request.startsWith("SIP/2.0")) {
                    accepted(request);
                    continue;
                }
                byte[] answer = answer(request).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    public String answer(String request) throws Exception {
        String[] parts = request.split("\r\n\r\n", 2);
        String body = parts.length > 1 ? parts[1] : "";
        String method = parts[0].substring(0, parts[0].indexOf(' '));
        String user = header(parts[0], "From").replaceAll("^<sip:([^@]*)@.*", "$1");
        int code = 200;
        String extra = "";
        String reply = "";
        if (method.equals("REGISTER")) {
            String[] account = find("account", user + " ");
            if (account == null || !account[1].equals(user)) {
                code = 403;
            } else {
                extra = "Balance: " + account[3] + " " + account[4] + "\r\n";
            }
        } else if (method.equals("INVITE")) {
            String number = parts[0].substring(11, parts[0].indexOf('@'));
            String[] known = find("number", number);
            code = known != null && known[1].equals(number) ? 200 : 404;
            if (code == 200) {
                // A number with a delay answers that many milliseconds late; requests sent meanwhile (CANCEL) wait behind it.
                Thread.sleep(known.length > 2 ? Long.parseLong(known[2]) : 0);
                String[] offer = body.trim().split(" ");
                reply = "m=audio " + streamTone(number, offer.length > 2 ? Integer.parseInt(offer[2]) : 0);
            }
        } else if (method.equals("BYE") && media != null) {
            try {
                media.close();
            } catch (IOException e) {
            }
        } else if (body.startsWith("iTelSwitchPlus:PinCheck: ")) {
            String[] pinPass = body.substring(25).split(":", 2);
            String[] account = find("account", pinPass[0] + " ");
            code = account != null && account[1].equals(pinPass[0]) && pinPass.length == 2 && account[2].equals(pinPass[1]) ? 200 : 403;
            reply = body.substring(0, 23);
        } else if (body.startsWith("iTelSwitchPlus:DialedNumber: ")) {
            String number = body.substring(29).trim();
            String[] rate = find("rate", number);
            code = rate == null ? 404 : 200;
            reply = rate == null ? "No rate for " + number : "Rate for " + number + ": " + rate[2] + " " + rate[3] + "/min";
        }
        return "SIP/2.0 " + code + (code == 200 ? " OK" : code == 403 ? " Forbidden" : " Not Found") + "\r\n"
                + dialog(parts[0]) + "\r\nCSeq: " + header(parts[0], "CSeq") + "\r\n" + extra
                + "Content-Length: " + reply.length() + "\r\n\r\n" + reply;
    }

    /** The Via, From, To and Call-ID lines of a message's head, as an answer or ACK in its dialog repeats them. */
    private static String dialog(String head) {
        return "Via: " + header(head, "Via") + "\r\nFrom: " + header(head, "From") + "\r\nTo: " + header(head, "To")
                + "\r\nCall-ID: " + header(head, "Call-ID");
    }

    /** Rings the last client that wrote to the switch with a call from the given number; the dialer's 200 names the media kind. */
    public void ring(String from) throws Exception {
        send("INVITE sip:user@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:" + from
                + "@127.0.0.1>;tag=1\r\nTo: <sip:user@127.0.0.1>\r\nCall-ID: " + System.nanoTime()
                + "\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n");
    }

    /** A 200 to a ring ("m=audio 0 <code>"): the caller's tone goes out over that media kind, at the port the ACK gives. */
    private void accepted(String answer) throws Exception {
        String[] parts = answer.split("\r\n\r\n", 2);
        if (answer.startsWith("SIP/2.0 200") && header(parts[0], "CSeq").endsWith(" INVITE") && parts[1].startsWith("m=audio ")) {
            String[] offer = parts[1].trim().split(" ");
            String from = header(parts[0], "From").replaceAll("^<sip:([^@]*)@.*", "$1");
            String body = "m=audio " + streamTone(from, offer.length > 2 ? Integer.parseInt(offer[2]) : 0);
            send("ACK sip:user@127.0.0.1 SIP/2.0\r\n" + dialog(parts[0]) + "\r\nCSeq: 1 ACK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        }
    }

    private void send(String request) throws IOException {
        byte[] b = request.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, client));
    }

    public void close() {
        socket.close();
    }
}
