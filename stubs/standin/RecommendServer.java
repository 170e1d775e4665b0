/*
 * Stand-in for the autocomplete's recommend API server (not part of this project, not to be had):
 * GET /recommender/association?request=association_data&...&es_content=<keyword> answers the words
 * of a small word list that start with the keyword, as the association JSON that the plug-in reads.
 * It binds 127.0.0.1 (port 0: any free port) and also takes requests sent to it as an HTTP proxy,
 * so that the code's host name (<gameId>-recommend-api.example) can be pointed at it with the JVM's
 * http.proxyHost / http.proxyPort settings.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RecommendServer {
    private static final String[] WORDS = {
            "hello", "help", "helmet", "hero", "heroes", "heal", "healer", "health potion",
            "guild", "guild war", "guide", "gold", "good game", "team", "team up", "teleport",
            "你好", "你好吗", "公会", "公会战",
    };
    private static final int MAX_RESULTS = 5;

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public RecommendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recommender/association", this::association);
    }

    public RecommendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The association requests answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    private void association(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String keyword = q.getOrDefault("es_content", "");
            if (!"association_data".equals(q.get("request")) || keyword.isEmpty()) {
                status = 400;
                answer.put("success", false);
                answer.put("statusCode", status);
            } else {
                JSONArray res = new JSONArray();
                String kw = keyword.toLowerCase(Locale.ROOT);
                for (String w : WORDS) {
                    if (w.startsWith(kw) && res.length() < MAX_RESULTS) {
                        res.put(w);
                    }
                }
                answer.put("response", "association_data");
                answer.put("statusCode", status);
                answer.put("res", res);
                answer.put("es_content", keyword);
                answer.put("tag", requests.get());
                answer.put("serverId", q.getOrDefault("server", ""));
                answer.put("success", true);
                answer.put("orderId", q.getOrDefault("orderId", ""));
                answer.put("roleId", q.getOrDefault("roleId", ""));
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
