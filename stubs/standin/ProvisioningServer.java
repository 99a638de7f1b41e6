// Stand-in for the dialer maker's STUN-style provisioning server (UDP). Run: ProvisioningServer <port> [data file].
package standin;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Answers each request (Base64 of a 4-byte header and TLVs XORed with it) for a known user with the servers of
 * its data file, and an unknown user with the blocked answer (switch 0.0.0.0:0).
 */
public class ProvisioningServer extends Thread {
    private final DatagramSocket socket;
    private final Properties data;
    private final Random random = new Random();

    public ProvisioningServer(int port, Properties data) throws IOException {
        super("ProvisioningServer");
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.data = data;
        setDaemon(true);
        start();
    }

    public static Properties load(String file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(file)) {
            p.load(r);
        }
        return p;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2000];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = answer(request(Arrays.copyOf(buf, in.getLength())));
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The request's attributes by type (first of each), after Base64 and the XOR with the header. */
    static Map<Integer, byte[]> request(byte[] packet) {
        byte[] d = Base64.getDecoder().decode(packet);
        for (int i = 4; i < d.length; i++) {
            d[i] ^= d[i % 4];
        }
        Map<Integer, byte[]> attrs = new HashMap<>();
        for (int i = 4; i + 4 <= d.length; ) {
            int type = ((d[i] & 255) << 8) | (d[i + 1] & 255);
            int len = ((d[i + 2] & 255) << 8) | (d[i + 3] & 255);
            if (i + 4 + len > d.length) {
                break;
            }
            attrs.putIfAbsent(type, Arrays.copyOfRange(d, i + 4, i + 4 + len));
            i += 4 + len;
        }
        return attrs;
    }

    byte[] answer(Map<Integer, byte[]> attrs) {
        String user = attrs.containsKey(0x8000) ? new String(attrs.get(0x8000)) : "";
        boolean known = Arrays.asList(data.getProperty("users", "").split(",")).contains(user);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            out.write(random.nextInt(256));
        }
        address(out, 0x8001, known ? data.getProperty("switch") : "0.0.0.0:0", true);
        text(out, 0x8003, data.getProperty("operator", ""));
        if (known) {
            address(out, 0x8005, data.getProperty("sms"), true);
            address(out, 0x8013, data.getProperty("balance"), true);
            address(out, 0x9008, data.getProperty("autosignup"), false);
            address(out, 0x7001, data.getProperty("topup"), false);
            address(out, 0x9009, data.getProperty("rate"), false);
            address(out, 0x9040, data.getProperty("moneytransfer"), false);
            text(out, 0x9042, data.getProperty("billing", ""));
            text(out, 0x9071, data.getProperty("protocols", ""));
            text(out, 0x9057, data.getProperty("media", ""));
            header(out, 0x8024, 2);
            out.write(0);
            out.write(Integer.parseInt(data.getProperty("tcp", "0")));
        }
        byte[] r = out.toByteArray();
        for (int i = 4; i < r.length; i++) {
            r[i] ^= r[i % 4];
        }
        return Base64.getEncoder().encode(r);
    }

    /** "ip:port" as port and IPv4 bytes; the 8-byte form has two leading zero bytes. */
    private static void address(ByteArrayOutputStream out, int type, String hostPort, boolean eightBytes) {
        String[] hp = hostPort.split(":");
        int port = Integer.parseInt(hp[1]);
        byte[] ip;
        try {
            ip = InetAddress.getByName(hp[0]).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(hostPort, e);
        }
        header(out, type, eightBytes ? 8 : 6);
        if (eightBytes) {
            out.write(0);
            out.write(1);
        }
        out.write(port >> 8);
        out.write(port);
        out.write(ip, 0, 4);
    }

    private static void text(ByteArrayOutputStream out, int type, String value) {
        byte[] b = value.getBytes();
        header(out, type, b.length);
        out.write(b, 0, b.length);
    }

    private static void header(ByteArrayOutputStream out, int type, int len) {
        out.write(type >> 8);
        out.write(type);
        out.write(len >> 8);
        out.write(len);
    }

    public static void main(String[] args) throws Exception {
        ProvisioningServer s = new ProvisioningServer(Integer.parseInt(args[0]),
                load(args.length > 1 ? args[1] : "stubs/standin/provisioning.properties"));
        System.out.println("provisioning stand-in on UDP 127.0.0.1:" + s.getPort());
        s.join();
    }
}
