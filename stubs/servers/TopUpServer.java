// Stand-in for the mobile top-up server (TopUpClient's peer), which can't be had here. Listens on
// loopback, sends the login challenge, checks the hashed answer, and answers the country (266),
// operator (267), amount (268) and top-up (269) requests in the formats TopUpClient parses,
// computed from the request and the data file (accounts, countries, operators, amounts, balance).
// The session that the country list hands out holds for its user on any later connection.
package servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopUpServer extends LoopbackServer {
    final List<String[]> lines = new ArrayList<>();
    final Map<String, String[]> accounts = new HashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextTopUp = 5000;

    public TopUpServer(int port, String dataFile) throws IOException {
        super(port);
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split(" ");
            if (f[0].equals("account")) accounts.put(f[1], new String[]{f[2], f[3]});
            else if (!f[0].startsWith("#")) lines.add(f);
        }
    }

    public static void main(String[] args) throws Exception {
        TopUpServer s = new TopUpServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/servers/topup.txt");
        System.out.println("top-up stand-in on 127.0.0.1:" + s.port());
        s.run();
    }

    List<String[]> rows(String kind, int column, String value) {
        List<String[]> rows = new ArrayList<>();
        for (String[] f : lines) if (f[0].equals(kind) && f[column].equals(value)) rows.add(f);
        return rows;
    }

    void serve(Socket socket) {
        String challenge = Long.toHexString(random.nextLong());
        String user = null;
        boolean countriesAsked = false;
        String[] pending = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            send(out, new MoneyTransferServer.Packet(271).add(770, challenge).bytes());
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort() - 4];
                in.readFully(body);
                Map<Integer, List<String>> req = MoneyTransferServer.parse(body);
                String hash = MoneyTransferServer.first(req, 770);
                String id = MoneyTransferServer.first(req, 769);
                MoneyTransferServer.Packet reply = null;
                if (type == 527) {
                    for (Map.Entry<String, String[]> a : accounts.entrySet()) {
                        if (MoneyTransferServer.md5(challenge + a.getKey() + a.getValue()[0]).equals(hash)) user = a.getKey();
                    }
                    if (user == null) {
                        send(out, new MoneyTransferServer.Packet(514).bytes());
                        return;
                    }
                    if (countriesAsked) reply = countries(user);
                } else if (type == 266) {
                    countriesAsked = true;
                    if (user != null) reply = countries(user);
                } else if (type == 272) {
                    return;
                } else if (!signed(id, hash)) {
                    send(out, new MoneyTransferServer.Packet(514).bytes());
                    return;
                } else if (type == 267) {
                    reply = new MoneyTransferServer.Packet(523);
                    boolean currency = false;
                    for (String[] op : rows("operator", 1, String.valueOf(number(body, 799)))) {
                        if (!currency) reply.add(776, op[4]);
                        currency = true;
                        reply.add(772, item(Integer.parseInt(op[2]), op[3]));
                        for (String[] t : rows("topup", 1, op[2])) reply.add(787, item(Integer.parseInt(t[2]), t[3] + " " + op[4]));
                    }
                } else if (type == 268) {
                    String[] op = rows("operator", 2, String.valueOf(number(body, 802))).get(0);
                    String[] t = rows("topup", 2, String.valueOf(number(body, 803))).get(0);
                    double cost = Double.parseDouble(t[3]) * Double.parseDouble(op[5]);
                    boolean enough = cost <= Double.parseDouble(accounts.get(id)[1]);
                    String reference = Long.toHexString(random.nextLong());
                    pending = new String[]{reference, op[2], MoneyTransferServer.first(req, 774), t[3] + " " + op[4], String.format("%.2f", cost)};
                    reply = new MoneyTransferServer.Packet(524).add(800, enough ? "0" : "-2")
                            .add(795, enough ? "" : "Balance too low for " + pending[3]).add(778, pending[4])
                            .add(774, reference).add(804, "USD");
                } else if (type == 269) {
                    reply = new MoneyTransferServer.Packet(525);
                    if (pending == null || !pending[0].equals(MoneyTransferServer.first(req, 774))) {
                        reply.add(784, "").add(791, "3").add(795, "Unknown top-up");
                    } else {
                        String[] account = accounts.get(id);
                        account[1] = String.valueOf(Double.parseDouble(account[1]) - Double.parseDouble(pending[4]));
                        reply.add(784, String.valueOf(nextTopUp++)).add(791, "1").add(798, "OK")
                                .add(795, "Topped up " + MoneyTransferServer.first(req, 773) + " with " + pending[3]);
                        pending = null;
                    }
                }
                if (reply != null) {
                    send(out, reply.bytes());
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    // A new session for the user, handed out with the country list.
    MoneyTransferServer.Packet countries(String user) {
        String session = Long.toHexString(random.nextLong());
        sessions.put(user, session);
        MoneyTransferServer.Packet reply = new MoneyTransferServer.Packet(522).add(770, session);
        for (String[] f : lines) if (f[0].equals("country")) reply.add(775, item(Integer.parseInt(f[1]), f[2]));
        return reply;
    }

    // A request signed with the session its user was last given, on whichever connection.
    boolean signed(String user, String hash) {
        String session = sessions.get(user);
        return session != null && MoneyTransferServer.md5(session + user + accounts.get(user)[0]).equals(hash);
    }

    // The first 4-byte number under the tag, read from the request's bytes.
    static int number(byte[] body, int tag) {
        for (int i = 0; i + 4 <= body.length; i += 4 + (((body[i + 2] & 0xFF) << 8) | (body[i + 3] & 0xFF))) {
            if ((((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF)) == tag) {
                return ((body[i + 4] & 0xFF) << 24) | ((body[i + 5] & 0xFF) << 16) | ((body[i + 6] & 0xFF) << 8) | (body[i + 7] & 0xFF);
            }
        }
        return -1;
    }

    static byte[] item(int id, String name) {
        byte[] n = name.getBytes();
        byte[] v = new byte[n.length + 2];
        v[0] = (byte) (id >> 8);
        v[1] = (byte) id;
        System.arraycopy(n, 0, v, 2, n.length);
        return v;
    }
}
