/*
 * Stand-in for the anti-addiction (GAS3) server (not part of this project), on 127.0.0.1. It keeps
 * each role's played time (by sdkuid, aid and roleid) and answers from what it was sent:
 *   GET  /config            code 200 for a request naming a game
 *   POST /check_enter       may the role enter: refused (405) when it has no time left
 *   POST /client_enter      a role_enter_sn and the time left; refused when none is left
 *   POST /client_timing     adds online_time to the role's played time; time out when none is left
 *   POST /client_quit       adds online_time to the role's played time
 *   GET  /client_query_aas  the account's real-name state
 * An account (sdkuid) is a minor unless setAccount says adult or guest (no real name). Minors and
 * guests get limitSeconds of play; adults have no limit. Timing calls carry the JF gas signature of
 * the ChannelAASUtils stand-in, checked with signKey (HTTP 403 when it does not match).
 */
package com.netease.ntunisdk.server;

import android.content.Context;

import com.netease.ntunisdk.utils.ChannelAASUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AasServer {
    public static final String MINOR = "minor";
    public static final String ADULT = "adult";
    public static final String GUEST = "guest";

    private final HttpServer server;
    private final String signKey;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> played = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new ArrayList<>();
    private volatile long limitSeconds = 5400;
    private volatile long timingInterval = 120;

    public AasServer(int port, String signKey) throws IOException {
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aas-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server for the app's start: the sign key is the JF_LOG_KEY of the asset ntunisdk_config. */
    public static AasServer startForApp(Context context, int port) throws Exception {
        try (InputStream in = context.getAssets().open("ntunisdk_config")) {
            return new AasServer(port, new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).optString("JF_LOG_KEY"));
        }
    }

    /** The HTTP server, for the other services of the same gateway (the pay config and cashier). */
    public HttpServer httpServer() {
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setAccount(String sdkuid, String kind) {
        accounts.put(sdkuid, kind);
    }

    public void setLimits(long limitSeconds, long timingInterval) {
        this.limitSeconds = limitSeconds;
        this.timingInterval = timingInterval;
    }

    public long playedSeconds(String sdkuid, int aid, String roleid) {
        Long seconds = played.get(sdkuid + "/" + aid + "/" + roleid);
        return seconds == null ? 0 : seconds;
    }

    /** The requests received on a path, oldest first: their query or body fields. */
    public List<JSONObject> received(String path) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject r : received) {
                if (path.equals(r.optString("path"))) {
                    list.add(r.optJSONObject("data"));
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject answer;
        int status = 200;
        try {
            JSONObject data = "GET".equals(exchange.getRequestMethod()) ? query(exchange.getRequestURI().getRawQuery())
                    : new JSONObject(body.isEmpty() ? "{}" : body);
            synchronized (received) {
                received.add(new JSONObject().put("path", path).put("data", data));
            }
            if ("/client_timing".equals(path) && !signed(exchange, body)) {
                status = 403;
                answer = new JSONObject().put("code", 403).put("msg", "bad signature");
            } else {
                answer = answer(path, data);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        if (answer == null) {
            status = 404;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject data) throws Exception {
        String sdkuid = data.optString("sdkuid");
        String kind = accounts.containsKey(sdkuid) ? accounts.get(sdkuid) : MINOR;
        String role = sdkuid + "/" + data.optInt("aid") + "/" + data.optString("roleid");
        String rm = ADULT.equals(kind) ? "14" : GUEST.equals(kind) ? "00" : "11";
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/config":
                return data.optString("gameid").isEmpty() ? new JSONObject().put("code", 400).put("subcode", 1)
                        : new JSONObject().put("code", 200).put("subcode", 0);
            case "/client_query_aas":
                return new JSONObject().put("code", 200).put("subcode", 0)
                        .put("aas_guide", ADULT.equals(kind) ? 1 : GUEST.equals(kind) ? 0 : 2)
                        .put("age_range", ADULT.equals(kind) ? 4 : GUEST.equals(kind) ? 0 : 1);
            case "/check_enter":
            case "/client_enter":
            case "/client_timing":
            case "/client_quit": {
                if (!"/check_enter".equals(path) && !"/client_enter".equals(path)) {
                    played.merge(role, Math.max(0, data.optLong("online_time")), Long::sum);
                }
                JSONObject state = new JSONObject().put("server_now", now).put("rm", rm)
                        .put("role_enter_sn", data.optString("role_enter_sn"));
                long left = limitSeconds - playedSeconds(sdkuid, data.optInt("aid"), data.optString("roleid"));
                if (ADULT.equals(kind)) {
                    // Adults need no anti-addiction.
                    return state.put("code", 200).put("subcode", "/check_enter".equals(path) ? 0 : 4);
                }
                if ("/client_quit".equals(path)) {
                    return state.put("code", 200).put("subcode", 0).put("online_time_left", Math.max(0, left));
                }
                if (left <= 0) {
                    String msg = GUEST.equals(kind) ? "The trial is over. Verify your real name to keep playing."
                            : "Your play time for today is used up.";
                    // 405: 9 asks for a real name, 8 has no time left; a timing call answers subcode 2.
                    return "/client_timing".equals(path) ? state.put("code", 200).put("subcode", 2).put("msg", msg)
                            : state.put("code", 405).put("subcode", GUEST.equals(kind) ? 9 : 8).put("msg", msg);
                }
                if ("/client_enter".equals(path)) {
                    state.put("role_enter_sn", UUID.randomUUID().toString());
                }
                return state.put("code", 200).put("subcode", 0).put("online_time_left", left)
                        .put("online_time_sum", limitSeconds - left).put("online_time_limit", limitSeconds)
                        .put("next_timing_time", now + Math.min(timingInterval, left))
                        .put("msg", "").put("msg_tip", "Play time left today: " + (left + 59) / 60 + " min.");
            }
            default:
                return null;
        }
    }

    private boolean signed(HttpExchange exchange, String body) {
        if (signKey == null || signKey.isEmpty()) {
            return true;
        }
        String stream = exchange.getRequestHeaders().getFirst("X-JF-Stream");
        String sign = exchange.getRequestHeaders().getFirst("X-JF-Sign");
        if (stream == null || sign == null || stream.indexOf('/') < 0) {
            return false;
        }
        int at = stream.indexOf('/');
        try {
            return sign.equals(ChannelAASUtils.sign(signKey, stream.substring(0, at) + "\n" + stream.substring(at + 1) + "\n" + body));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject query(String raw) throws Exception {
        JSONObject data = new JSONObject();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    data.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
