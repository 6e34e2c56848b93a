/*
 * Stand-in for the chat service that the SDK talks to, a server that can't be had here. It answers
 * the SDK's two calls over HTTP with JSON, keeping sessions and push tokens in memory:
 *   POST /website/{website_id}/session                          -> {"session_id": "<new random id>"}
 *   POST /website/{website_id}/session/{session_id}/push_token   {"token": "..."} -> 200, or 404
 *                                                                for a session it did not create
 * Tests start it on a free port; by hand: java stubs/ChatService.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatService {

    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    /** Website ID of each session created. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Push tokens received, in order, as "session_id token". */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    public ChatService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/website/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", "website", website_id, "session"[, session_id, "push_token"]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        String answer = "{}";

        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (path.length == 4 && "session".equals(path[3])) {
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, path[2]);
            status = 200;
            answer = "{\"session_id\":\"" + sessionId + "\"}";
        } else if (path.length == 6 && "session".equals(path[3]) && "push_token".equals(path[5])
                && path[2].equals(sessions.get(path[4]))) {
            Matcher token = TOKEN.matcher(body);
            status = token.find() ? 200 : 400;
            if (status == 200) {
                tokens.add(path[4] + " " + token.group(1));
            }
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ChatService service = new ChatService(Integer.parseInt(args[0]));
        System.out.println("Chat service replacement on http://127.0.0.1:" + service.server.getAddress().getPort());
    }
}
