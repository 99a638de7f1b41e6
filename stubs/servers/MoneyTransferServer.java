// Stand-in for the mobile money transfer server (MoneyTransferConnection's peer), which can't be had here. Listens on
// loopback, reads the requests MoneyTransferTask, TransferTask, CheckMobileMoneyStatusTask and
// WorkerTask kind 1 write, and answers in the formats MoneyTransferConnection.f parses, computed from the request and
// the data file (accounts with pin and balance, countries, services, rates).
package servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoneyTransferServer extends LoopbackServer {
    final Map<String, String[]> accounts = new HashMap<>();
    final Map<String, String> countries = new LinkedHashMap<>();
    final List<String[]> services = new ArrayList<>();
    final Map<String, String[]> rates = new HashMap<>();
    final Map<String, String[]> transactions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextTransaction = 1000;

    public MoneyTransferServer(int port, String dataFile) throws IOException {
        super(port);
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split(" ");
            if (f[0].equals("account")) accounts.put(f[1], new String[]{f[2], f[3]});
            else if (f[0].equals("country")) countries.put(f[1], f[2]);
            else if (f[0].equals("service")) services.add(f);
            else if (f[0].equals("rate")) rates.put(f[1], f);
        }
    }

    public static void main(String[] args) throws Exception {
        MoneyTransferServer s = new MoneyTransferServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/servers/money.txt");
        System.out.println("money-transfer stand-in on 127.0.0.1:" + s.port());
        s.run();
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void serve(Socket socket) {
        String nonce = "";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort() - 4];
                in.readFully(body);
                Map<Integer, List<String>> req = parse(body);
                String id = first(req, 769);
                String[] account = accounts.get(id);
                boolean signed = account != null && md5(nonce + id + account[0]).equals(first(req, 770));
                Packet reply;
                if (type == 1154) {
                    if (!signed) {
                        reply = new Packet(514);
                    } else {
                        nonce = Long.toHexString(random.nextLong());
                        reply = new Packet(1155).add(1153, nonce).add(1103, "1");
                        addCountries(reply);
                    }
                } else if (type == 266) {
                    reply = new Packet(522);
                    if (account != null) addCountries(reply);
                } else if (!signed) {
                    reply = new Packet(514);
                } else if (type == 1156) {
                    reply = new Packet(1157);
                    String country = first(req, 799);
                    boolean currency = false;
                    for (String[] f : services) {
                        if (!f[1].equals(country)) continue;
                        if (!currency) reply.add(776, f[2]);
                        currency = true;
                        reply.add(1100, f[3]);
                        for (String accountType : f[4].split(",")) reply.add(611, accountType);
                    }
                } else if (type == 1158) {
                    reply = charges(req, account).add(1153, nonce);
                } else if (type == 1160) {
                    reply = transfer(req, account);
                } else if (type == 270) {
                    reply = new Packet(526);
                    for (String txId : req.getOrDefault(1165, new ArrayList<>())) {
                        String[] tx = transactions.get(txId);
                        if (tx != null && tx[0].equals("2")) {
                            // the review ends when the status is asked for
                            tx = new String[]{"1", tx[2]};
                            transactions.put(txId, tx);
                        }
                        reply.add(1165, txId).add(791, tx == null ? "3" : tx[0]).add(795, tx == null ? "Unknown transaction" : tx[1]);
                    }
                } else {
                    reply = new Packet(type | 0x8000);
                }
                send(out, reply.bytes());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    void addCountries(Packet reply) {
        for (Map.Entry<String, String> c : countries.entrySet()) {
            int code = Integer.parseInt(c.getKey());
            byte[] name = c.getValue().getBytes();
            byte[] value = new byte[name.length + 2];
            value[0] = (byte) (code >> 8);
            value[1] = (byte) code;
            System.arraycopy(name, 0, value, 2, name.length);
            reply.add(775, value);
        }
    }

    // Charges: status 0 with the total, or -10 invalid, -8 too low, -9 too high, -5 no rate, -2 low balance.
    Packet charges(Map<Integer, List<String>> req, String[] account) {
        Packet reply = new Packet(1159);
        String[] rate = rates.get(first(req, 799));
        double amount;
        try {
            amount = Double.parseDouble(first(req, 774));
        } catch (NumberFormatException e) {
            return reply.add(791, "-10");
        }
        if (rate == null) return reply.add(791, "-5");
        if (amount < Double.parseDouble(rate[4])) return reply.add(791, "-8");
        if (amount > Double.parseDouble(rate[5])) return reply.add(791, "-9");
        boolean sms = first(req, 810).length() > 0;
        double total = amount * (100 + Double.parseDouble(rate[2])) / 100 + (sms ? Double.parseDouble(rate[3]) : 0);
        if (total > Double.parseDouble(account[1])) return reply.add(791, "-2");
        return reply.add(791, "0")
                .add(795, "Send " + first(req, 774) + " by " + first(req, 1100) + " (" + first(req, 611) + ")")
                .add(778, String.format("%.2f", total))
                .add(780, sms ? rate[3] : "0");
    }

    // A transfer: the charges are checked again and taken from the balance; big ones wait for review (status 2).
    Packet transfer(Map<Integer, List<String>> req, String[] account) {
        Packet charges = charges(req, account);
        Packet reply = new Packet(1161);
        String txId = String.valueOf(nextTransaction++);
        if (!"0".equals(charges.first(791))) {
            transactions.put(txId, new String[]{"3", "Transaction failed: " + charges.first(791)});
        } else {
            double total = Double.parseDouble(charges.first(778));
            account[1] = String.valueOf(Double.parseDouble(account[1]) - total);
            String sent = "Sent " + first(req, 774) + " to " + first(req, 773) + ", charged " + charges.first(778);
            boolean review = Double.parseDouble(first(req, 774)) > Double.parseDouble(rates.get(first(req, 799))[6]);
            transactions.put(txId, review ? new String[]{"2", "Under review", sent} : new String[]{"1", sent});
        }
        String[] tx = transactions.get(txId);
        return reply.add(1165, txId).add(791, tx[0]).add(795, tx[1]);
    }

    static String first(Map<Integer, List<String>> fields, int tag) {
        List<String> values = fields.get(tag);
        return values == null ? "" : values.get(0);
    }

    static Map<Integer, List<String>> parse(byte[] body) {
        Map<Integer, List<String>> fields = new HashMap<>();
        int i = 0;
        while (i + 4 <= body.length) {
            int tag = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
            int len = ((body[i + 2] & 0xFF) << 8) | (body[i + 3] & 0xFF);
            fields.computeIfAbsent(tag, k -> new ArrayList<>()).add(new String(body, i + 4, len));
            i += 4 + len;
        }
        return fields;
    }

    static class Packet {
        final int type;
        final List<Object[]> fields = new ArrayList<>();

        Packet(int type) {
            this.type = type;
        }

        Packet add(int tag, String value) {
            return add(tag, value.getBytes());
        }

        Packet add(int tag, byte[] value) {
            fields.add(new Object[]{tag, value});
            return this;
        }

        String first(int tag) {
            for (Object[] f : fields) if ((Integer) f[0] == tag) return new String((byte[]) f[1]);
            return "";
        }

        byte[] bytes() {
            int length = 4;
            for (Object[] f : fields) length += 4 + ((byte[]) f[1]).length;
            byte[] out = new byte[length];
            out[0] = (byte) (type >> 8);
            out[1] = (byte) type;
            out[2] = (byte) (length >> 8);
            out[3] = (byte) length;
            int i = 4;
            for (Object[] f : fields) {
                int tag = (Integer) f[0];
                byte[] v = (byte[]) f[1];
                out[i] = (byte) (tag >> 8);
                out[i + 1] = (byte) tag;
                out[i + 2] = (byte) (v.length >> 8);
                out[i + 3] = (byte) v.length;
                System.arraycopy(v, 0, out, i + 4, v.length);
                i += 4 + v.length;
            }
            return out;
        }
    }
}
