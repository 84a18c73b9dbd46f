// Stand-in for the licence and event server (BMS) that the app's ClientService talks to. It runs on this machine
// (127.0.0.1) and does the server's work: the dispatcher gives the base URL, Accounts creates users, Installations
// gives a token for valid credentials and answers the status check, EventLogs keeps the multipart events it gets.
// Like a licence server for an unlicensed copy, its status check always refuses (Granted false).
// Run it alone with: mvn -B -q test-compile && java -cp target/test-classes bmsserver.BmsServer
package bmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BmsServer {
    public static final int PORT = 18480;

    /** One event as received: its JSON part, and the name and size of its file part (null and 0 without one). */
    public static class EventLog {
        public final String json;
        public final String fileName;
        public final int fileSize;

        EventLog(String json, String fileName, int fileSize) {
            this.json = json;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    public final List<EventLog> eventLogs = Collections.synchronizedList(new ArrayList<>());

    private BmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + port + "/api/";
        // The dispatcher answers a bare JSON string, which the client unquotes.
        server.createContext("/dispatcher", exchange -> reply(exchange, 200, "\"" + base.replace("/", "\\/") + "\""));
        server.createContext("/api/Accounts", this::account);
        server.createContext("/api/Installations", this::installation);
        server.createContext("/api/EventLogs", this::eventLog);
    }

    public static BmsServer start(int port) throws IOException {
        BmsServer bms = new BmsServer(port);
        bms.server.start();
        return bms;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("BMS stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/dispatcher");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new user name is created (201); a taken one is refused with 400. */
    private synchronized void account(HttpExchange exchange) throws IOException {
        String json = body(exchange);
        String user = field(json, "Username");
        if (user == null || passwords.containsKey(user)) {
            reply(exchange, 400, "");
            return;
        }
        passwords.put(user, String.valueOf(field(json, "Password")));
        reply(exchange, 201, "");
    }

    /** POST: a token for valid credentials. GET ?token=: the status of that installation, always refused. */
    private synchronized void installation(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String json = body(exchange);
            String user = field(json, "Username");
            if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(field(json, "Password"))) {
                reply(exchange, 401, "{\"Message\":\"Invalid credentials\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "{\"Token\":\"" + token + "\"}");
            return;
        }
        String query = String.valueOf(URI.create(exchange.getRequestURI().toString()).getQuery());
        Matcher token = Pattern.compile("(?:^|&)token=([^&]*)").matcher(query);
        if (!token.find() || !tokens.contains(token.group(1))) {
            reply(exchange, 404, "{\"Message\":\"Unknown installation\"}");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        reply(exchange, 200, "{\"Granted\":false,\"ApplicationExpiryDate\":\"" + format.format(new Date())
                + "\",\"OfflineSeconds\":\"86400\"}");
    }

    /** Keeps a multipart event whose JSON names a known installation token. */
    private void eventLog(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            reply(exchange, 400, "");
            return;
        }
        String json = null, fileName = null;
        int fileSize = 0;
        for (String part : body(exchange).split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), content = part.substring(split + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                fileName = file.group(1);
                fileSize = content.length();
            } else {
                json = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        synchronized (this) {
            if (json == null || !tokens.contains(field(json, "InstallationToken"))) {
                reply(exchange, 401, "");
                return;
            }
        }
        eventLogs.add(new EventLog(json, fileName, fileSize));
        reply(exchange, 201, "");
    }
}
