/*
 * Sends HTTP requests through HttpURLConnection, each on a new background thread, and reports the
 * outcome through the caller's callback on that thread. request() form-encodes a parameter map,
 * putting it on the query string for GET and in the body for other methods. requestWithBody()
 * sends a string body the caller has already built. Both follow the same path: createConnection,
 * then an optional body write, then executeRequest, which reads the reply and disconnects. Any
 * exception is logged and reported as a Response with code -999 and the exception message instead
 * of being thrown.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP客户端实现
 * 基于HttpURLConnection
 */
public class AndroidHttpClient implements HttpClient {

    private static final String TAG = "AndroidHttpClient";

    /**
     * Timeouts are in milliseconds: 10 s to connect and 30 s per read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    @Override
    public void request(final HttpMethod method, final String url,
                       final Map<String, String> headers, final Map<String, String> params,
                       final HttpCallback callback) {
        // 在后台线程执行网络请求，避免阻塞UI线程
        new Thread(() -> {
            try {
                String finalUrl = url;

                // GET方法将参数拼接到URL中
                if (method == HttpMethod.GET && params != null && !params.isEmpty()) {
                    finalUrl = buildUrlWithParams(url, params);
                }

                HttpURLConnection connection = createConnection(method, finalUrl, headers);

                // 非GET方法将参数写入body
                if (method != HttpMethod.GET && params != null && !params.isEmpty()) {
                    writeFormParams(connection, params);
                }

                Response response = executeRequest(connection);
                callback.onFinish(response);
            } catch (Exception e) {
                LogHelper.e(TAG, "HTTP request failed", e);
                callback.onFinish(new Response(-999, e.getMessage()));
            }
        }).start();
    }

    @Override
    public void requestWithBody(final HttpMethod method, final String url,
                                final Map<String, String> headers, final String bodyStr,
                                final HttpCallback callback) {
        // 在后台线程执行网络请求，避免阻塞UI线程
        new Thread(() -> {
            try {
                // The connection is the same as in request(). A null or empty bodyStr sends no
                // body, and this class then adds no Content-Type either.
                HttpURLConnection connection = createConnection(method, url, headers);

                // 写入body字符串
                if (bodyStr != null && !bodyStr.isEmpty()) {
                    writeBodyString(connection, bodyStr);
                }

                Response response = executeRequest(connection);
                callback.onFinish(response);
            } catch (Exception e) {
                LogHelper.e(TAG, "HTTP request failed", e);
                callback.onFinish(new Response(-999, e.getMessage()));
            }
        }).start();
    }

    /**
     * 构建带参数的URL
     */
    private String buildUrlWithParams(String baseUrl, Map<String, String> params) throws IOException {
        // A '?' is added only if the base has none, so extra params are appended to an existing
        // query. Example: "x?a=1" with {b="c d"} gives "x?a=1&b=c+d". Pairs follow the map's
        // iteration order, and a null value becomes "key=".
        StringBuilder url = new StringBuilder(baseUrl);
        char separator = baseUrl.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue() == null ? "" : param.getValue();
            url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * 创建HttpURLConnection连接
     */
    private HttpURLConnection createConnection(HttpMethod method, String url,
                                              Map<String, String> headers) throws IOException {
        // openConnection does not connect yet, so the method, timeouts and headers can still be
        // set here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // Caller headers are applied last. A caller Content-Type survives writeBodyString but is
        // replaced by writeFormParams.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * 写入表单参数
     */
    private void writeFormParams(HttpURLConnection connection, Map<String, String> params)
            throws IOException {
        // Reuses buildUrlWithParams with an empty base, which always starts the result with '?'.
        // substring(1) drops it, for example "?a=1&b=2" becomes "a=1&b=2". Callers only get here
        // with a non-empty map.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        writeBodyString(connection, buildUrlWithParams("", params).substring(1));
    }

    /**
     * 写入字符串body
     */
    private void writeBodyString(HttpURLConnection connection, String bodyStr)
            throws IOException {
        // JSON is only the default. A Content-Type set earlier, by the caller or by
        // writeFormParams, is left as it is.
        if (connection.getRequestProperty("Content-Type") == null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bodyStr.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 执行请求并返回响应
     */
    private Response executeRequest(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, which can be null. In that case the
            // Response carries an empty body rather than failing.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new Response(code, body.toString("UTF-8"));
        } finally {
            // The connection is released in finally even when reading throws. The exception still
            // reaches the caller's catch.
            connection.disconnect();
        }
    }
}
