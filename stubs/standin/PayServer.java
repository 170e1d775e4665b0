/*
 * Stand-in for the payment servers (not part of this project, not to be had), on 127.0.0.1.
 * - The game's pay config API: POST <base>/get_pay_config with the JSON body {"gameid",
 *   "login_channel","pay_channel","platform","app_channel","sdk_version"} and the header
 *   X-Client-Sign = lowercase hex HMAC-SHA256(key, "POST" + path + body) answers
 *   {"code":200,"data":{"h5_cashier_preload_url":"<this server>/cashier/preload?gameid=..&pay_channel=.."}};
 *   a wrong signature answers code 401, a body without gameid code 400.
 * - The H5 cashier: GET /cashier?order_id=X (and /cashier/preload) is its page; GET
 *   /cashier/status?order_id=X answers {"order_id":X,"status":"unpaid"}. It takes no payment: only
 *   markPaid(X), which a test calls, makes it answer "paid".
 */
package standin;

import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the pay config API and the H5 cashier, either on its own HttpServer or on a shared
 * gateway. handle dispatches by path. The paid set, filled only by markPaid, decides every paid or
 * unpaid answer.
 */
public class PayServer {
    private final HttpServer server;
    private final String key;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** Each pay config request: {"uri","sign","body"}. */
    public final List<JSONObject> configRequests = new CopyOnWriteArrayList<>();

    public PayServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Served beside the other services of the gateway at the config's UNISDK_JF_GAS3_URL; its key is JF_LOG_KEY. */
    public PayServer(HttpServer gateway, AssetManager assets) throws Exception {
        try (InputStream in = assets.open("ntunisdk_config")) {
            key = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("JF_LOG_KEY");
        }
        // With this constructor, stop stops the shared gateway as well.
        server = gateway;
        server.createContext("/get_pay_config", this::handle);
        server.createContext("/cashier", this::handle);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String cashierUrl(String orderId) {
        return baseUrl() + "/cashier?order_id=" + orderId;
    }

    public void markPaid(String orderId) {
        paid.add(orderId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            if (path.endsWith("/get_pay_config") && "POST".equals(exchange.getRequestMethod())) {
                String sign = exchange.getRequestHeaders().getFirst("X-Client-Sign");
                configRequests.add(new JSONObject().put("uri", uri.toString()).put("sign", sign).put("body", body));
                // The signed string uses the raw path and query as sent, so a sign made over
                // decoded or reordered parameters gets code 401.
                answer = payConfig(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()),
                        sign, body).toString();
            } else if (path.equals("/cashier/status")) {
                String order = query(uri, "order_id");
                answer = new JSONObject().put("order_id", order)
                        .put("status", paid.contains(order) ? "paid" : "unpaid").toString();
            } else if (path.startsWith("/cashier")) {
                type = "text/html; charset=utf-8";
                String order = query(uri, "order_id");
                answer = "<html><head><title>H5 cashier</title></head><body>"
                        + (order.isEmpty() ? "H5 cashier" : "Order " + order + ": "
                        + (paid.contains(order) ? "paid" : "unpaid")) + "</body></html>";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            // Any failure, such as a body that is not JSON, answers this code 400 body with HTTP
            // status 200.
            answer = "{\"code\":400,\"msg\":\"bad request\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject payConfig(String pathAndQuery, String sign, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(("POST" + pathAndQuery + body).getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b & 0xff));
        }
        if (!expected.toString().equals(sign)) {
            return new JSONObject().put("code", 401).put("msg", "bad sign");
        }
        JSONObject request = new JSONObject(body);
        String gameid = request.optString("gameid");
        if (gameid.isEmpty()) {
            return new JSONObject().put("code", 400).put("msg", "no gameid");
        }
        String preloadUrl = baseUrl() + "/cashier/preload?gameid=" + URLEncoder.encode(gameid, "UTF-8")
                + "&pay_channel=" + URLEncoder.encode(request.optString("pay_channel"), "UTF-8");
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("h5_cashier_preload_url", preloadUrl));
    }

    private static String query(URI uri, String name) throws IOException {
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }
}
