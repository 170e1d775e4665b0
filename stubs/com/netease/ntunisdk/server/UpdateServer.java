/*
 * Stand-in for the update (patch) server of the update plug-in (not part of this project), on
 * 127.0.0.1. Its answers are computed from the request and a folder of published versions:
 *
 *   <root>/android_compatibility.json        {"<sdk_version>": {"minApi": a, "maxApi": b}}
 *   <root>/<project>/<versionCode>/version.json  the version's name and settings (see SETTINGS; a
 *        .so-only version may name the apk version it is for: "for_version_code")
 *   <root>/<project>/<versionCode>/<project>-<versionName>.apk  its full apk (none: a .so-only version)
 *   <root>/<project>/<versionCode>/from-<v>.patch  a diff from the apk of version v
 *   <root>/<project>/<versionCode>/so/<abi>/<lib>.so and <lib>.so.zip   its .so files for an abi
 *   <root>/<project>/<versionCode>/background.png  the update screen's background image
 *
 * Endpoints (the client's <override> is url()):
 *   POST /api/v1/project/<p>/channel/<c>/uniconfig   the update for the request's base_version_code B
 *        and version_code V: 404 for a project with nothing published; 425 (rollback) for a patched
 *        V (> B) that is no longer published; with T the newest published apk: no update (code 200,
 *        is_base_version_code 1) when T <= B; T's diff from B (code 200) when that diff and B's apk
 *        are published; else 410 (ask latest_version).
 *   POST .../latest_version   the newest apk as a full overlay install, or 404.
 *   POST .../report           kept; {"code":200}.
 *   POST /api/v2/project/<p>/so          the newest .so-only version above the request's
 *        so_version_code with files for its platform (abi), or target = the request's so version
 *        (the apk's version_code when that .so version was withdrawn: a rollback).
 *   POST /api/v2/project/<p>/so/report   kept; {"code":200}.
 *   GET  /api/v4/sdk/android_compatibility?sdk_version=<v>   the API range, or 404.
 * A request body with "encrypted_ip" is kept with the decrypted address as "decrypted_ip" (AES-GCM,
 * the key of the client's CipherUtil). The files are served by a FileServer on another free port.
 */
package com.netease.ntunisdk.server;

import com.lanbeno.tools.ZipPrint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateServer {
    /** The settings a version.json may give, with their values when it does not. */
    public static final String SETTINGS = "{\"forced_installation\":0,\"download_behavior\":0,\"fault_tolerance\":0,"
            + "\"overlay_installation\":1,\"prompt_after\":0,\"unforce_prompt_update\":1,\"forced_wifi\":0,"
            + "\"unforced_wifi\":0,\"prompt_network\":0,\"network_limitation\":1,\"notification_prompt\":0,"
            + "\"prompt_title\":\"\",\"prompt_content\":\"\",\"diff_arithmetic\":2,\"sign_md5\":\"\",\"sign_sha1\":\"\","
            + "\"custom_field\":\"\"}";
    private static final Pattern V1 = Pattern.compile("/api/v1/project/([^/]+)/channel/([^/]+)/(uniconfig|latest_version|report)");
    private static final Pattern SO = Pattern.compile("/api/v2/project/([^/]+)/so(/report)?");
    private static final byte[] IP_KEY = "unifix-ip-key-01".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final FileServer files;
    private final File root;
    private final List<JSONObject> received = new ArrayList<>();

    /** Serves the versions published under root on 127.0.0.1:port (0: any free port). */
    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        files = new FileServer(root, 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The client's override (the asset unifix_debug_info): http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        files.stop();
    }

    /**
     * Publishes an apk (stored as "<project>-<versionName>.apk"; null: a .so-only version) as version
     * versionCode of project; settings: see SETTINGS (may be null).
     */
    public File publish(String project, int versionCode, String versionName, File apk, JSONObject settings) throws Exception {
        File dir = new File(root, project + "/" + versionCode);
        dir.mkdirs();
        JSONObject description = new JSONObject(settings == null ? "{}" : settings.toString()).put("version_name", versionName);
        Files.write(new File(dir, "version.json").toPath(), description.toString().getBytes(StandardCharsets.UTF_8));
        if (apk != null) {
            Files.copy(apk.toPath(), new File(dir, project + "-" + versionName + ".apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }

    /** Publishes a diff that turns the apk of fromVersionCode into the apk of versionCode. */
    public void publishDiff(String project, int versionCode, int fromVersionCode, File diff) throws IOException {
        Files.copy(diff.toPath(), new File(root, project + "/" + versionCode + "/from-" + fromVersionCode + ".patch").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Publishes a .so file of version versionCode for an abi, with its zip. */
    public void publishSo(String project, int versionCode, String abi, File so) throws IOException {
        File dir = new File(root, project + "/" + versionCode + "/so/" + abi);
        dir.mkdirs();
        Files.copy(so.toPath(), new File(dir, so.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, so.getName() + ".zip")))) {
            zip.putNextEntry(new ZipEntry(so.getName()));
            zip.write(Files.readAllBytes(so.toPath()));
            zip.closeEntry();
        }
    }

    public void publishBackground(String project, int versionCode, File png) throws IOException {
        Files.copy(png.toPath(), new File(root, project + "/" + versionCode + "/background.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** The API range of the client's update library version sdkVersion. */
    public void publishApiRange(String sdkVersion, int minApi, int maxApi) throws Exception {
        File file = new File(root, "android_compatibility.json");
        JSONObject ranges = file.isFile() ? new JSONObject(read(file)) : new JSONObject();
        ranges.put(sdkVersion, new JSONObject().put("minApi", minApi).put("maxApi", maxApi));
        Files.write(file.toPath(), ranges.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The bodies received at an endpoint ("uniconfig", "latest_version", "report", "so", "so/report"), oldest first. */
    public List<JSONObject> received(String endpoint) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject r : received) {
                if (endpoint.equals(r.optString("endpoint"))) {
                    list.add(r.optJSONObject("body"));
                }
            }
        }
        return list;
    }

    /** The reports received (endpoint "report"). */
    public List<JSONObject> reports() {
        return received("report");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Matcher v1 = V1.matcher(path);
            Matcher so = SO.matcher(path);
            if ("GET".equals(ex.getRequestMethod()) && "/api/v4/sdk/android_compatibility".equals(path)) {
                answer = apiRange(ex.getRequestURI().getRawQuery());
            } else if ("POST".equals(ex.getRequestMethod()) && (v1.matches() || so.matches())) {
                JSONObject request = keep(v1.matches() ? v1.group(3) : so.group(2) == null ? "so" : "so/report", new JSONObject(body));
                if (v1.matches() && "uniconfig".equals(v1.group(3))) {
                    answer = uniconfig(v1.group(1), v1.group(2), request);
                } else if (v1.matches() && "latest_version".equals(v1.group(3))) {
                    answer = latestVersion(v1.group(1));
                } else if (so.matches() && so.group(2) == null) {
                    answer = soUpdate(so.group(1), request);
                } else {
                    answer = new JSONObject().put("code", 200).put("msg", "ok");
                }
            } else {
                status = 404;
                answer = new JSONObject().put("code", 404).put("msg", "no such endpoint");
            }
        } catch (Exception e) {
            System.err.println("update-server: " + path + ": " + e);
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject keep(String endpoint, JSONObject body) throws Exception {
        JSONObject kept = new JSONObject(body.toString());
        if (!body.optString("encrypted_ip").isEmpty()) {
            byte[] sealed = Base64.getDecoder().decode(body.getString("encrypted_ip"));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(IP_KEY, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            kept.put("decrypted_ip", new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
        }
        synchronized (received) {
            received.add(new JSONObject().put("endpoint", endpoint).put("body", kept));
        }
        return body;
    }

    private JSONObject uniconfig(String project, String channel, JSONObject request) throws Exception {
        TreeMap<Integer, File> versions = versions(project);
        if (versions.isEmpty()) {
            return new JSONObject().put("code", 404).put("msg", "project " + project + " has nothing published");
        }
        int base = request.optInt("base_version_code");
        int running = request.optInt("version_code", base);
        if (running > base && !versions.containsKey(running)) {
            return new JSONObject().put("code", 425).put("msg", "version " + running + " was withdrawn");
        }
        Integer target = null;
        for (Integer code : versions.descendingKeySet()) {
            if (apk(versions.get(code)) != null) {
                target = code;
                break;
            }
        }
        JSONObject data = new JSONObject().put("project", project).put("channel_id", channel)
                .put("appkey", request.optString("appkey")).put("server_name", request.optString("server_name"))
                .put("bundle_identifier", request.optString("bundle_identifier")).put("pre_download", 0)
                .put("allow_unifix", 1).put("is_cps_apk", request.optInt("is_cps_apk"));
        if (target == null || target <= base) {
            String baseName = versions.containsKey(base) ? description(versions.get(base)).getString("version_name")
                    : request.optString("base_version_name");
            return new JSONObject().put("code", 200).put("msg", "no update").put("data", data.put("is_base_version_code", 1)
                    .put("new_apk_version_code", base).put("new_apk_version_name", baseName));
        }
        File dir = versions.get(target);
        File diff = new File(dir, "from-" + base + ".patch");
        File baseApk = versions.containsKey(base) ? apk(versions.get(base)) : null;
        if (!diff.isFile() || baseApk == null) {
            return new JSONObject().put("code", 410).put("msg", "no patch from version " + base);
        }
        JSONObject description = description(dir);
        File apk = apk(dir);
        settings(description, data).put("is_base_version_code", 0)
                .put("old_apk_version_code", base).put("old_apk_version_name", description(versions.get(base)).getString("version_name"))
                .put("old_apk_digest", ZipPrint.getApkHash(baseApk.getPath(), false)).put("old_apk_md5", md5(baseApk))
                .put("new_apk_version_code", target).put("new_apk_version_name", description.getString("version_name"))
                .put("new_apk_name", apk.getName()).put("new_apk_md5", md5(apk)).put("new_apk_size", apk.length())
                .put("new_apk_address", fileUrl(apk))
                .put("diff_name", diff.getName()).put("diff_address", fileUrl(diff)).put("diff_md5", md5(diff))
                .put("diff_size", diff.length());
        if (description.has("fallback_strategy")) {
            data.put("fallback_strategy", description.getJSONObject("fallback_strategy")).put("fallback_download",
                    new JSONObject().put("url", fileUrl(apk)).put("md5", md5(apk)).put("size", apk.length()));
        }
        return new JSONObject().put("code", 200).put("msg", "ok").put("data", data);
    }

    private JSONObject latestVersion(String project) throws Exception {
        TreeMap<Integer, File> versions = versions(project);
        for (Integer code : versions.descendingKeySet()) {
            File apk = apk(versions.get(code));
            if (apk != null) {
                JSONObject description = description(versions.get(code));
                JSONObject config = settings(description, new JSONObject()).put("new_apk_version_code", code)
                        .put("new_apk_version_name", description.getString("version_name")).put("with_pcdn", 0);
                return new JSONObject().put("code", 200).put("msg", "ok").put("data", new JSONObject()
                        .put("apk_download_address", fileUrl(apk)).put("apk_size", apk.length()).put("apk_md5", md5(apk))
                        .put("is_overlay_update", 1).put("config", config));
            }
        }
        return new JSONObject().put("code", 404).put("msg", "project " + project + " has no apk");
    }

    private JSONObject soUpdate(String project, JSONObject request) throws Exception {
        TreeMap<Integer, File> versions = versions(project);
        int current = request.optInt("so_version_code");
        String abi = request.optString("platform");
        JSONObject data = new JSONObject().put("target_so_version_code", current).put("allow_unifix", 1);
        if (current > request.optInt("version_code") && !versions.containsKey(current)) {
            data.put("target_so_version_code", request.optInt("version_code")); // withdrawn: back to the apk's own
        }
        for (Integer code : versions.descendingKeySet()) {
            File dir = versions.get(code);
            File[] sos = new File(dir, "so/" + abi).listFiles((d, name) -> name.endsWith(".so"));
            JSONObject description = description(dir);
            int forVersion = description.optInt("for_version_code");
            if (code <= current || apk(dir) != null || sos == null || sos.length == 0
                    || (forVersion != 0 && forVersion != request.optInt("version_code"))) {
                continue;
            }
            JSONArray list = new JSONArray();
            long zipSize = 0;
            for (File so : sos) {
                File zip = new File(so.getPath() + ".zip");
                zipSize += zip.length();
                list.put(new JSONObject().put("name", so.getName()).put("size", so.length()).put("md5", md5(so))
                        .put("address", fileUrl(so)).put("zip_address", fileUrl(zip)).put("zip_size", zip.length())
                        .put("zip_md5", md5(zip)));
            }
            settings(description, data).put("target_so_version_code", code)
                    .put("target_so_version_name", description.getString("version_name")).put("so_list", list)
                    .put("zip_download_size", zipSize).put("apk_exist", false).put("compatible", true).put("with_pcdn", 0);
            break;
        }
        return new JSONObject().put("code", 200).put("msg", "ok").put("data", data);
    }

    private JSONObject apiRange(String rawQuery) throws Exception {
        String sdkVersion = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("sdk_version=")) {
                sdkVersion = URLDecoder.decode(pair.substring(12), "UTF-8");
            }
        }
        File file = new File(root, "android_compatibility.json");
        JSONObject range = file.isFile() ? new JSONObject(read(file)).optJSONObject(sdkVersion) : null;
        return range == null ? new JSONObject().put("code", 404).put("msg", "unknown sdk_version " + sdkVersion)
                : new JSONObject().put("code", 200).put("data", range);
    }

    /** The version's settings (or their defaults) and its background image, put into out. */
    private JSONObject settings(JSONObject description, JSONObject out) throws Exception {
        JSONObject defaults = new JSONObject(SETTINGS);
        for (java.util.Iterator<String> it = defaults.keys(); it.hasNext(); ) {
            String key = it.next();
            out.put(key, description.has(key) ? description.get(key) : defaults.get(key));
        }
        File background = new File(description.getString("dir"), "background.png");
        return out.put("background_image_download_address", background.isFile() ? fileUrl(background) : "");
    }

    private TreeMap<Integer, File> versions(String project) {
        TreeMap<Integer, File> versions = new TreeMap<>();
        File[] dirs = new File(root, project).listFiles(f -> new File(f, "version.json").isFile());
        for (File dir : dirs == null ? new File[0] : dirs) {
            try {
                versions.put(Integer.parseInt(dir.getName()), dir);
            } catch (NumberFormatException ignored) {
            }
        }
        return versions;
    }

    private static JSONObject description(File dir) throws Exception {
        return new JSONObject(read(new File(dir, "version.json"))).put("dir", dir.getPath());
    }

    private static File apk(File dir) {
        File[] apks = dir.listFiles((d, name) -> name.endsWith(".apk"));
        return apks == null || apks.length == 0 ? null : apks[0];
    }

    private String fileUrl(File file) {
        return files.url(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
