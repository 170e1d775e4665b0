/*
 * Stand-in for the game's share server (not part of this project, not to be had), which
 * douyinapi.AuthApi asks for a share id before a DouYin share: POST /share_id with the JSON
 * {"client_key", "auth_code" (when the player authorized), "ext" (the share's extJson)} answers
 * {"code":0,"share_id"} with a new id, or {"code":1,"msg"} when the client key is missing. It keeps
 * each id with the request that got it. It binds 127.0.0.1 (port 0: any free port); the plug-in
 * reaches it through the host prop DOUYIN_SHARE_ID_URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareIdServer {
    private final HttpServer server;
    private final AtomicInteger issued = new AtomicInteger();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();

    public ShareIdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/share_id", this::shareId);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The request that got this share id, or null. */
    public JSONObject request(String shareId) {
        return requests.get(shareId);
    }

    private void shareId(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String clientKey = request.optString("client_key");
            if (!"POST".equals(exchange.getRequestMethod()) || clientKey.isEmpty()) {
                status = 400;
                answer = new JSONObject().put("code", 1).put("msg", "client_key missing").toString();
            } else {
                String id = String.format("%s-%d-%08x", clientKey, issued.incrementAndGet(),
                        (request.optString("auth_code") + request.optString("ext")).hashCode());
                requests.put(id, request);
                answer = new JSONObject().put("code", 0).put("share_id", id).toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"code\":1,\"msg\":\"not JSON\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
