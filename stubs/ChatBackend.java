// Stand-in for the Crisp chat backend, which can't be had here. It keeps in memory each website's
// sessions and each session's FCM token. Start it with: java stubs/ChatBackend.java [website=colour ...]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers two JSON paths on localhost: /session/join resumes a session id its website already
 * holds or issues a new one, and returns the colour given for that website on the command line;
 * /session/token stores a token only for such a known session, else 404. Any request lacking
 * website_id gets 404 with {}. Only string-valued fields are read, by regex. stop empties every
 * map and the counter.
 */
public final class ChatBackend {
    /** The port of the library's default crisp_sdk_backend_url. */
    public static final int PORT = 8765;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    public static final Map<String, String> colours = new ConcurrentHashMap<>();
    /** Requests answered so far. */
    public static final AtomicInteger answered = new AtomicInteger();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            colours.put(pair[0], pair[1]);
        }
        start();
        System.out.println("Chat backend stand-in listening on port " + PORT);
    }

    public static synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/session/join", exchange -> answer(exchange, ChatBackend::join));
        server.createContext("/session/token", exchange -> answer(exchange, ChatBackend::token));
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        sessions.clear();
        tokens.clear();
        colours.clear();
        answered.set(0);
    }

    /** Resumes the session when the website knows it, else opens a new one. */
    private static String join(Map<String, String> request) {
        String website = request.get("website_id");
        Set<String> known = sessions.computeIfAbsent(website, key -> ConcurrentHashMap.newKeySet());
        String session = request.get("session_id");
        if (session == null || !known.contains(session)) {
            session = "session_" + UUID.randomUUID();
            known.add(session);
        }
        return "{\"session_id\":\"" + session + "\",\"theme_color\":\"" + colours.getOrDefault(website, "default") + "\"}";
    }

    /** Keeps the token of a session that the website knows; null (404) for another one. */
    private static String token(Map<String, String> request) {
        String session = request.get("session_id");
        if (session == null || !sessions.getOrDefault(request.get("website_id"), Set.of()).contains(session)) {
            return null;
        }
        tokens.put(session, request.get("token"));
        System.out.println("Token for " + session + ": " + request.get("token"));
        return "{}";
    }

    private static void answer(HttpExchange exchange, Function<Map<String, String>, String> handler) throws IOException {
        Map<String, String> request = new HashMap<>();
        Matcher field = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) {
            request.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
        }
        String body = request.get("website_id") != null ? handler.apply(request) : null;
        byte[] bytes = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        answered.incrementAndGet();
    }
}
