/*
 * Stand-in for the canary module's config server (not part of this project, not to be had).
 * POST /<gameId>/sdk/get_sdk_config_info?fingerprint=..&d_s=<seed>&.. with the body
 * {"sdk_set":{<sdk>:{"sdk_version":..,"function":[<feature>,..]},..},..} answers
 * {"code":200,"subcode":1,"status":"ok","result_set":{<sdk>:{<feature>:{"extra","overlay",
 * "is_selected_for_gray_release"[,"enabled"]}}}} for each asked feature that its table holds
 * (setFeature): a device is selected for the gray release when its seed is below the feature's
 * percentage. Anything else answers code 400 or 404.
 * The code's config hosts (https, port 443) reach it through this process's proxy settings: the
 * default ProxySelector sends those two hosts to a CONNECT proxy on 127.0.0.1, which tunnels to an
 * HTTPS server on 127.0.0.1 (both on free ports). Its certificate is made by the JDK's keytool at
 * start and trusted, besides the usual ones, by this process's HttpsURLConnections.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Runs one local HTTPS config server for the whole process. start builds a keytool certificate,
 * the HTTPS server, a CONNECT proxy and a default ProxySelector. After that, setFeature fills the
 * table that answer reads, and requests records each call.
 */
public class CanaryServer {
    public static final List<String> HOSTS = Arrays.asList("cfg.cdn.domestic.example", "cfg.cdn.overseas.example");
    private static final char[] PASSWORD = "standin".toCharArray();
    private static CanaryServer instance;

    private final HttpsServer https;
    private final Map<String, Map<String, JSONObject>> table = new ConcurrentHashMap<>();
    /** Each request: {"host","method","uri","body"}. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    /** Starts the server once per process. */
    public static synchronized CanaryServer start() throws Exception {
        if (instance == null) {
            instance = new CanaryServer();
        }
        return instance;
    }

    /** A feature of the table: percent of the seeds selected, overlay, enabled (null: not sent), extra. */
    public void setFeature(String sdk, String feature, int percent, boolean overlay, Boolean enabled, String extra)
            throws JSONException {
        JSONObject rule = new JSONObject().put("percent", percent).put("overlay", overlay).put("extra", extra);
        if (enabled != null) {
            rule.put("enabled", enabled);
        }
        Map<String, JSONObject> features = table.get(sdk);
        if (features == null) {
            features = new ConcurrentHashMap<>();
            table.put(sdk, features);
        }
        features.put(feature, rule);
    }

    public void clear() {
        table.clear();
        requests.clear();
    }

    /**
     * The constructor changes process-wide defaults: the SSLSocketFactory of HttpsURLConnection
     * and the ProxySelector. Nothing here restores them, so after one successful start every later
     * start reuses them.
     */
    private CanaryServer() throws Exception {
        File store = new File(Files.createTempDirectory("canary-standin").toFile(), "standin.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + HOSTS.get(0),
                "-ext", "SAN=dns:" + HOSTS.get(0) + ",dns:" + HOSTS.get(1), "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/", this::handle);
        https.start();
        trust((X509Certificate) keys.getCertificate("standin"));

        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                final Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        });
        final ProxySelector previous = ProxySelector.getDefault();
        final List<Proxy> viaProxy = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (HOSTS.contains(uri.getHost())) {
                    return viaProxy;
                }
                return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (previous != null) {
                    previous.connectFailed(uri, address, e);
                }
            }
        });
    }

    /** HttpsURLConnections trust the certificate besides the usual ones. */
    private static void trust(final X509Certificate certificate) throws Exception {
        TrustManagerFactory usualFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        usualFactory.init((KeyStore) null);
        final X509TrustManager usual = (X509TrustManager) usualFactory.getTrustManagers()[0];
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                usual.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only a chain whose leaf equals the generated certificate skips the usual check.
                // Every other server is verified as before.
                if (!chain[0].equals(certificate)) {
                    usual.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return usual.getAcceptedIssuers();
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Answers "CONNECT <host>:443" for the config hosts and then passes the bytes both ways. */
    private void tunnel(Socket client) throws IOException {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            // The head is read byte by byte up to the blank line, so no tunnelled TLS bytes are
            // taken from the stream.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            String[] requestLine = head.toString().split(" ");
            boolean known = "CONNECT".equals(requestLine[0]) && HOSTS.contains(requestLine[1].split(":")[0]);
            c.getOutputStream().write((known ? "HTTP/1.1 200 Connection established\r\n\r\n"
                    : "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (known) {
                daemon(() -> in.transferTo(server.getOutputStream()));
                server.getInputStream().transferTo(c.getOutputStream());
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            requests.add(new JSONObject().put("host", exchange.getRequestHeaders().getFirst("Host"))
                    .put("method", exchange.getRequestMethod()).put("uri", exchange.getRequestURI().toString())
                    .put("body", body));
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI(), body);
        } catch (Exception e) {
            answer = status(400, "bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String method, URI uri, String body) throws Exception {
        if (!"POST".equals(method) || !uri.getPath().matches("/[^/]+/sdk/get_sdk_config_info")) {
            return status(404, "no such api");
        }
        int seed = -1;
        // getRawQuery is null when the URL has no query, so split throws and handle answers code
        // 400 through its catch.
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith("d_s=")) {
                seed = Integer.parseInt(URLDecoder.decode(pair.substring(4), "UTF-8"));
            }
        }
        if (seed < 0) {
            return status(400, "no d_s");
        }
        JSONObject sdkSet = new JSONObject(body).getJSONObject("sdk_set");
        JSONObject resultSet = new JSONObject();
        for (java.util.Iterator<String> sdks = sdkSet.keys(); sdks.hasNext(); ) {
            String sdk = sdks.next();
            JSONArray asked = sdkSet.getJSONObject(sdk).optJSONArray("function");
            Map<String, JSONObject> features = table.get(sdk);
            JSONObject result = new JSONObject();
            for (int i = 0; asked != null && features != null && i < asked.length(); i++) {
                JSONObject rule = features.get(asked.getString(i));
                if (rule != null) {
                    // With percent 30, seeds 0 to 29 are selected and 30 and above are not. A
                    // percent of 0 selects no seed.
                    JSONObject feature = new JSONObject().put("extra", rule.getString("extra"))
                            .put("overlay", rule.getBoolean("overlay"))
                            .put("is_selected_for_gray_release", seed < rule.getInt("percent"));
                    if (rule.has("enabled")) {
                        feature.put("enabled", rule.getBoolean("enabled"));
                    }
                    result.put(asked.getString(i), feature);
                }
            }
            if (result.length() > 0) {
                resultSet.put(sdk, result);
            }
        }
        return new JSONObject().put("code", 200).put("subcode", 1).put("status", "ok").put("result_set", resultSet);
    }

    private static JSONObject status(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("subcode", 0).put("status", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void daemon(final Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
                // a closed connection ends its thread
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
