// Stand-in for the forum server that the app's forum module talks to: a small JDK-only HTTP
// server on this machine whose data is forum.properties beside it. Every count it answers is
// computed from that data and from its live sessions.
// Run: java stubs/forum/ForumServer.java [port] [data file]
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {

    /** The data file's settings, members and threads; tests may change them in-process. */
    public final Properties data = new Properties();
    /** Live sessions: cookie value to member name, "" for a guest. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Members who signed in since the server started. */
    public final Set<String> activeMembers = ConcurrentHashMap.newKeySet();
    private final Path dir;
    private final HttpServer http;

    public ForumServer(Path dataFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data.load(reader);
        }
        dir = dataFile.toAbsolutePath().getParent();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(Paths.get(args.length > 1 ? args[1] : "stubs/forum/forum.properties"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Forum stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = cookie(exchange);
        String member = cookie == null ? null : sessions.get(cookie);
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.startsWith("/avatar/")) {
            Path file = dir.resolve("avatars").resolve(Paths.get(path.substring(8)).getFileName().toString());
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "No such avatar".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else if (path.equals("/forum/info")) {
            reply(exchange, 200, "success", true, "signUpEnabled", setting("signUpEnabled"),
                    "guestMembersVisible", setting("guestMembersVisible"), "guestSearchEnabled", setting("guestSearchEnabled"),
                    "memberListHidden", setting("memberListHidden"));
        } else if (path.equals("/signin")) {
            String[] fields = memberFields(form.get("username"));
            if (fields == null || !fields[0].equals(form.get("password"))) {
                reply(exchange, 401, "success", false, "message", "Wrong username or password");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, form.get("username"));
            activeMembers.add(form.get("username"));
            exchange.getResponseHeaders().add("Set-Cookie", "forum_session=" + session + "; Path=/; HttpOnly");
            reply(exchange, 200, "success", true, "username", form.get("username"));
        } else if (path.equals("/user")) {
            String[] fields = memberFields(member);
            if (fields == null) {
                reply(exchange, 401, "success", false, "message", "No one is signed in");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            reply(exchange, 200, "success", true, "userId", Long.parseLong(fields[1]), "username", member,
                    "avatarUrl", "http://" + host + "/avatar/" + fields[2], "canMessage", fields[3], "canConverse", fields[4]);
        } else if (path.equals("/checkin")) {
            // A visitor without a live session is checked in as a guest.
            if (member == null) {
                cookie = UUID.randomUUID().toString();
                sessions.put(cookie, "");
                exchange.getResponseHeaders().add("Set-Cookie", "forum_session=" + cookie + "; Path=/; HttpOnly");
            }
            reply(exchange, 200, "success", true, "online", true, "member", sessions.get(cookie));
        } else if (path.equals("/session/refresh")) {
            if (member == null) {
                reply(exchange, 401, "success", false, "message", "No such session");
                return;
            }
            sessions.put(cookie, "");
            reply(exchange, 200, "success", true);
        } else if (path.equals("/statistics")) {
            if (!setting("statisticsEnabled").equals("1")) {
                reply(exchange, 403, "success", false, "message", setting("statisticsDisabledMessage"));
                return;
            }
            long threads = 0, posts = 0, members = 0;
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith("thread.")) {
                    threads++;
                    posts += Long.parseLong(data.getProperty(key).split(",")[0].trim());
                } else if (key.startsWith("member.")) {
                    members++;
                }
            }
            long guests = sessions.values().stream().filter(String::isEmpty).count();
            reply(exchange, 200, "success", true, "totalThreads", threads, "totalPosts", posts, "totalMembers", members,
                    "activeMembers", activeMembers.size(), "totalOnline", sessions.size(), "guestOnline", guests);
        } else {
            reply(exchange, 404, "success", false, "message", "No such page: " + path);
        }
    }

    private String setting(String name) {
        return data.getProperty(name, "0").trim();
    }

    /** The member's password, user id, avatar, can message and can converse, or null for no such member. */
    private String[] memberFields(String name) {
        String line = name == null || name.isEmpty() ? null : data.getProperty("member." + name);
        if (line == null) return null;
        String[] fields = line.split(",");
        for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
        return fields;
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair[0].equals("forum_session") && pair.length == 2) return pair[1];
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Answers a JSON object of the given names and values. */
    private static void reply(HttpExchange exchange, int status, Object... namesAndValues) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            json.append(i == 0 ? "" : ",").append(quote(namesAndValues[i].toString())).append(':')
                    .append(value instanceof String ? quote((String) value) : String.valueOf(value));
        }
        send(exchange, status, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
