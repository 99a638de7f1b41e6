// Stand-in for the operator's voucher recharge server (reached at the provisioned billing URL). It takes the form POST
// of RechargeController (CustomerID = voucher, MSISDN = number), checks them against a data file of users and vouchers,
// and answers the result code as text: 0 recharged, 105 a field missing, 109 unknown user, 119 unknown voucher,
// 125 voucher already used. Run: java rechargeserver.RechargeServer <port> <data file>; it listens on 127.0.0.1.
package rechargeserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RechargeServer {

    public final HttpServer server;
    private final Set<String> users = new HashSet<>();
    private final Set<String> vouchers = new HashSet<>();
    private final Set<String> used = new HashSet<>();
    /** The last form received, field name to value. */
    public volatile Map<String, String> lastForm;

    /** Data file lines: "user <number>" or "voucher <number>"; "#" starts a comment. */
    public RechargeServer(int port, File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && parts[0].equals("user")) {
                users.add(parts[1]);
            } else if (parts.length == 2 && parts[0].equals("voucher")) {
                vouchers.add(parts[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = parse(read(exchange.getRequestBody()));
            lastForm = form;
            byte[] answer = String.valueOf(recharge(form.get("CustomerID"), form.get("MSISDN")))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized int recharge(String voucher, String number) {
        if (voucher == null || number == null) {
            return 105;
        }
        if (!users.contains(number)) {
            return 109;
        }
        if (!vouchers.contains(voucher)) {
            return 119;
        }
        return used.add(voucher) ? 0 : 125;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        RechargeServer s = new RechargeServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("recharge server on 127.0.0.1:" + s.port());
    }
}
