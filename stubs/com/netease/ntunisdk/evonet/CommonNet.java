/*
 * Stand-in for the maker's network library (evonet, not part of this project): plain
 * HttpURLConnection requests with the given headers and timeouts; the body is read as UTF-8 text.
 */
package com.netease.ntunisdk.evonet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CommonNet {
    private static final CommonNet INSTANCE = new CommonNet();
    private String appId;

    public static CommonNet getInstance() {
        return INSTANCE;
    }

    public void newInit(Context context, String appId, int publishArea, boolean debug) {
        this.appId = appId;
    }

    public void init(Context context, String appId, int region, boolean debug) {
        this.appId = appId;
    }

    public Response post(String url, HashMap<String, String> headers, String body, NetConfig config) {
        return request("POST", url, headers, body, config);
    }

    public Response get(String url, HashMap<String, String> headers, NetConfig config) {
        return request("GET", url, headers, null, config);
    }

    private Response request(String method, String url, Map<String, String> headers, String body, NetConfig config) {
        Response response = new Response();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(config.connectTimeoutMs);
            conn.setReadTimeout(config.readTimeoutMs);
            if (appId != null) {
                conn.setRequestProperty("X-Evonet-App", appId);
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            response.httpCode = conn.getResponseCode();
            response.headers = conn.getHeaderFields();
            InputStream in = response.httpCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.httpBody = in != null ? read(in) : null;
            conn.disconnect();
        } catch (IOException e) {
            response.httpCode = 0;
            response.throwable = e;
        }
        return response;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
