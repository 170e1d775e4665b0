/*
 * Stand-in for the login and payment server (a sign-in and billing service that cannot be had
 * here). It listens on 127.0.0.1 (port 0: any free one), keeps devices, accounts, SMS codes,
 * tickets, QR codes, orders and uploaded device data in memory, and computes each answer from the
 * request. With an app key it speaks the module's encrypted format (the "X-Mpay-Encrypt" header;
 * AES key = the first 16 bytes of SHA-256(app key)). Errors are HTTP 4xx with {"code", "reason"}.
 * Orders stay unpaid unless the caller of payOrder pays them; QR codes are scanned and confirmed
 * only by scan/confirmQrCode calls; an SMS code exists only after issueSmsCode or get_sms2; a
 * quick-login code of the other app only after issueGlCode.
 */
package com.netease.mpay.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class MpayServer {
    public static final int CODE_BAD_REQUEST = 1000;
    public static final int CODE_BAD_TOKEN = 1001;
    public static final int CODE_BAD_SMS = 1101;
    public static final int CODE_NOT_FOUND = 1200;
    public static final int CODE_QR_EXPIRED = 1305;

    /** An account. */
    public static class Account {
        public String userId;
        public String token;
        public String mobile;
        public String account;
        public int loginType;
    }

    /** A QR login code: 0 waiting, 1 scanned, 2 confirmed (then code names the login). */
    public static class QrCode {
        public String uuid;
        public int status;
        public String code;
        public String userId;
        public long expiresAt;
    }

    /** An order: status 1 unpaid, 2 paid. */
    public static class Order {
        public String id;
        public String gameId;
        public String userId;
        public String price;
        public int status = 1;
    }

    private final HttpServer server;
    private final byte[] aesKey;
    private final AtomicInteger seq = new AtomicInteger(1000);
    public final Map<String, byte[]> deviceKeys = new ConcurrentHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** The other app's quick-login codes: code to user id. */
    public final Map<String, String> glCodes = new ConcurrentHashMap<>();
    public final Map<String, QrCode> qrCodes = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    public final Map<String, String> deviceData = new ConcurrentHashMap<>();
    /** Calls received, by path. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Seconds a new QR code stays valid. */
    public volatile int qrLifetimeSeconds = 120;

    /** appKey null: plain text only. */
    public MpayServer(String appKey) throws IOException {
        aesKey = appKey == null ? null : Arrays.copyOf(sha256(appKey.getBytes(StandardCharsets.UTF_8)), 16);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what a test (the outside world) does

    /** The SMS that the server sends to a mobile: returns its code. */
    public String issueSmsCode(String mobile) {
        String code = String.valueOf(100000 + Math.abs(UUID.randomUUID().hashCode() % 900000));
        smsCodes.put(mobile, code);
        return code;
    }

    /** Another app scans the code: it becomes scanned. */
    public void scanQrCode(String uuid) {
        qrCodes.get(uuid).status = 1;
    }

    /** The scanning user confirms: the code becomes a login of that user. */
    public void confirmQrCode(String uuid, String userId) {
        QrCode qr = qrCodes.get(uuid);
        qr.status = 2;
        qr.userId = userId;
        qr.code = "c" + seq.incrementAndGet();
    }

    /** The user logs in for the game in the other app, which answers the game with this code. */
    public String issueGlCode(String userId) {
        String code = "gl" + seq.incrementAndGet();
        glCodes.put(code, userId);
        return code;
    }

    public void payOrder(String orderId) {
        orders.get(orderId).status = 2;
    }

    public Account newAccount(String mobile) {
        Account a = new Account();
        a.userId = "u" + seq.incrementAndGet();
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.mobile = mobile;
        a.account = mobile != null ? mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4) : a.userId;
        accounts.put(a.userId, a);
        return a;
    }

    // ---- HTTP

    private static class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        boolean encrypted = "1".equals(ex.getRequestHeaders().getFirst("X-Mpay-Encrypt"));
        int status = 200;
        byte[] out;
        String contentType = "application/json; charset=UTF-8";
        try {
            Map<String, String> p = params(ex, encrypted);
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (path.equals("/api/qrcode/image")) {
                out = image(p.get("uuid"));
                contentType = "image/png";
                encrypted = false;
            } else {
                out = route(ex.getRequestMethod(), path, p).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.code, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = error(CODE_BAD_REQUEST, String.valueOf(e));
        }
        if (encrypted && aesKey != null) {
            out = Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, out));
            ex.getResponseHeaders().set("X-Mpay-Encrypt", "1");
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] error(int code, String reason) {
        try {
            return new JSONObject().put("code", code).put("reason", reason).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> params(HttpExchange ex, boolean encrypted) throws IOException, Fail {
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> p = new HashMap<>();
        if (encrypted && aesKey != null) {
            if (query != null) {
                String data = form(query).get("data");
                query = data == null ? null : new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
            }
            if (body.length > 0) {
                body = aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim()));
            }
        }
        if (query != null) {
            p.putAll(form(query));
        }
        if (body.length > 0) {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        return p;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return m;
    }

    private JSONObject route(String method, String path, Map<String, String> p) throws JSONException, Fail {
        Matcher m;
        if ((m = Pattern.compile("^/games/([^/]+)/login_methods$").matcher(path)).matches()) {
            if (p.get("device_key") != null) {
                deviceKeys.put(need(p, "device_id"), Base64.getDecoder().decode(p.get("device_key")));
            }
            return new JSONObject()
                    .put("config", new JSONObject().put("report_enabled", false).put("keep_guest_udid", true)
                            .put("keep_ex_login_infos", true).put("max_ex_login_infos", 5))
                    .put("login_config", new JSONObject().put("excluded_types", new JSONArray()).put("types", new JSONObject()));
        }
        switch (path) {
            case "/api/users/login/mobile/get_sms2": {
                Account a = user(p.get("user_id"), p.get("token"));
                // No text message goes out here: issueSmsCode only stores a six-digit code (100000
                // plus 0 to 899999) in smsCodes under the account's mobile, so the code can be
                // read only from that map, and the reply body is an empty JSON object.
                issueSmsCode(a.mobile);
                return new JSONObject();
            }
            case "/api/users/login/mobile/verify_sms": {
                String mobile = need(p, "mobile");
                checkSms(mobile, p.get("smscode"));
                String ticket = "t" + seq.incrementAndGet();
                tickets.put(ticket, mobile);
                Account known = byMobile(mobile);
                JSONArray related = new JSONArray();
                if (known != null) {
                    related.put(new JSONObject().put("username", known.account).put("login_type", known.loginType)
                            .put("relation_id", known.userId));
                }
                return new JSONObject().put("ticket", ticket).put("guide_text", "").put("related_accounts", related);
            }
            case "/api/users/login/mobile2/login_by_sms": {
                String mobile = need(p, "mobile_num");
                checkSms(mobile, p.get("sms_code"));
                return login(mobile, 2);
            }
            case "/api/users/login/ticket": {
                String mobile = tickets.remove(need(p, "ticket"));
                if (mobile == null) {
                    throw new Fail(400, CODE_BAD_REQUEST, "ticket not valid");
                }
                return login(mobile, 2);
            }
            case "/api/qrcode/create_login": {
                QrCode qr = new QrCode();
                qr.uuid = UUID.randomUUID().toString().replace("-", "");
                qr.expiresAt = System.currentTimeMillis() + qrLifetimeSeconds * 1000L;
                qrCodes.put(qr.uuid, qr);
                return new JSONObject().put("uuid", qr.uuid).put("query_interval", 2).put("qrcode_embedded_icon", false);
            }
            case "/api/qrcode/query": {
                QrCode qr = qr(need(p, "uuid"));
                JSONObject ret = new JSONObject().put("qrcode", new JSONObject().put("status", qr.status));
                if (qr.status == 2) {
                    ret.put("login_info", new JSONObject().put("code", qr.code).put("src_client_type", 1).put("login_channel", "app"));
                }
                return ret;
            }
            case "/api/qrcode/scan": {
                QrCode qr = qr(need(p, "biz_data"));
                qr.status = 1;
                return new JSONObject().put("type", "login");
            }
            case "/api/users/login/qrcode/exchange_token": {
                byte[] key = deviceKeys.get(need(p, "device_id"));
                if (key == null) {
                    throw new Fail(400, CODE_BAD_REQUEST, "unknown device");
                }
                String code = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(need(p, "encrypt_code"))), StandardCharsets.UTF_8);
                for (QrCode qr : qrCodes.values()) {
                    if (code.equals(qr.code)) {
                        qrCodes.remove(qr.uuid);
                        return userJson(accounts.get(qr.userId));
                    }
                }
                throw new Fail(400, CODE_QR_EXPIRED, "二维码已失效");
            }
            case "/api/users/login/gl/qrcode_auth": {
                String userId = glCodes.remove(need(p, "state_code"));
                if (userId == null) {
                    throw new Fail(400, CODE_BAD_REQUEST, "授权已失效");
                }
                return userJson(accounts.get(userId));
            }
            case "/api/devices/data/upload":
                deviceData.put(need(p, "ext_ci") + "/" + need(p, "ci_code"), need(p, "data"));
                return new JSONObject();
            case "/api/devices/data/recovery": {
                String data = deviceData.get(need(p, "ext_ci") + "/" + need(p, "ci_code"));
                if (data == null) {
                    throw new Fail(404, CODE_NOT_FOUND, "no data for this device");
                }
                return new JSONObject().put("data", data);
            }
            default:
                break;
        }
        if ((m = Pattern.compile("^/games/([^/]+)/deposit/orders$").matcher(path)).matches()) {
            Account a = user(p.get("id"), p.get("token"));
            Order o = new Order();
            o.id = "o" + seq.incrementAndGet();
            o.gameId = m.group(1);
            o.userId = a.userId;
            o.price = need(p, "price");
            orders.put(o.id, o);
            JSONArray methods = new JSONArray()
                    .put(new JSONObject().put("key", "epay").put("enabled", true).put("name", "网易支付").put("description", "")
                            .put("icon_url", address() + "/api/qrcode/image?uuid=epay"))
                    .put(new JSONObject().put("key", "ecard").put("balance", 0));
            return new JSONObject().put("order", new JSONObject().put("id", o.id).put("price", o.price))
                    .put("pay_methods", methods).put("default_pay_method", "epay");
        }
        if ((m = Pattern.compile("^/games/([^/]+)/orders/([^/]+)\\.json$").matcher(path)).matches()) {
            Account a = user(p.get("id"), p.get("token"));
            Order o = orders.get(m.group(2));
            if (o == null || !o.gameId.equals(m.group(1)) || !o.userId.equals(a.userId)) {
                throw new Fail(404, CODE_NOT_FOUND, "order not found");
            }
            return new JSONObject().put("order", new JSONObject().put("status", o.status)
                    .put("reason", o.status == 2 ? "" : "未支付").put("pay_amount", o.status == 2 ? o.price : "0").put("need_repay", 0));
        }
        throw new Fail(404, CODE_NOT_FOUND, "no such call: " + method + " " + path);
    }

    private static String need(Map<String, String> p, String key) throws Fail {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Fail(400, CODE_BAD_REQUEST, "missing " + key);
        }
        return v;
    }

    private void checkSms(String mobile, String code) throws Fail {
        if (code == null || !code.equals(smsCodes.get(mobile))) {
            throw new Fail(400, CODE_BAD_SMS, "验证码错误");
        }
        smsCodes.remove(mobile);
    }

    private Account user(String userId, String token) throws Fail {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null || !a.token.equals(token)) {
            throw new Fail(401, CODE_BAD_TOKEN, "登录已失效");
        }
        return a;
    }

    private QrCode qr(String uuid) throws Fail {
        QrCode qr = qrCodes.get(uuid);
        if (qr == null || System.currentTimeMillis() > qr.expiresAt) {
            throw new Fail(400, CODE_QR_EXPIRED, "二维码已过期");
        }
        return qr;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (mobile.equals(a.mobile)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject login(String mobile, int loginType) throws JSONException {
        Account a = byMobile(mobile);
        if (a == null) {
            a = newAccount(mobile);
            a.loginType = loginType;
        }
        return userJson(a);
    }

    private static JSONObject userJson(Account a) throws JSONException {
        return new JSONObject().put("user", new JSONObject().put("id", a.userId).put("token", a.token)
                .put("account", a.account).put("login_type", a.loginType).put("type", 2));
    }

    /** A stand-in picture for a QR code: a 21 x 21 grid of 8-pixel cells taken from the uuid's hash. */
    private static byte[] image(String uuid) throws IOException {
        // Unlike a real QR code image, this picture holds no readable code: each of the 441 cells
        // takes one bit of the uuid's 32-byte SHA-256 digest, wrapping back to the first byte
        // after 256 cells, so no scanner can decode it and a code becomes scanned only through
        // scanQrCode or /api/qrcode/scan.
        byte[] bits = sha256(String.valueOf(uuid).getBytes(StandardCharsets.UTF_8));
        BufferedImage img = new BufferedImage(168, 168, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 168; y++) {
            for (int x = 0; x < 168; x++) {
                int cell = (y / 8) * 21 + x / 8;
                boolean dark = (bits[cell / 8 % bits.length] >> (cell % 8) & 1) == 1;
                img.setRGB(x, y, dark ? 0x000000 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private byte[] aes(int mode, byte[] data) {
        return aes(mode, aesKey, data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

}
