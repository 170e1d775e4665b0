/*
 * Performs fetch requests with HttpURLConnection, resolving hosts through HttpDnsAgent.
 * fetchInternal builds the URL and body bytes, asks HttpDnsAgent for a resolution that may rewrite
 * the URL, and opens the connection. It then applies the DNS wrap, charset, timeouts and method,
 * adds headers inside logRequestHeaders, writes any body, and reads the status, headers, content
 * type and stream. interceptRequest uses the same path to answer WebView requests, but only for
 * URLs where HTTP DNS is in use. DNS mode switching and initialization are passed to HttpDnsAgent
 * with the inherited dnsTag.
 */
package com.netease.mpay.net.internal.fetchurl;

import android.webkit.WebResourceResponse;

import com.netease.mpay.AppContext;
import com.netease.mpay.Logger2;
import com.netease.ntunisdk.core.httpdns.HttpDnsAgent;
import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 基于 HttpURLConnection 的资源获取类
 */
public class HttpUrlFetcher extends UrlFetcher {

    private static class DnsResultHolder {
        /**
         * Carries the resolution result from resolveHost to applyRequestSettings.
         */
        ResolveDnsResult result;
    }

    @Override
    protected UrlFetcher.Result fetchInternal(FetchRequest request) throws IOException {
        // The order is required. Resolution must rewrite body.url before the connection is opened,
        // and all request properties must be set before writePostBody or readResponse connect,
        // because HttpURLConnection rejects property changes once connected.
        FetchRequest.RequestBody2 body = request.buildRequestBody();
        DnsResultHolder holder = resolveHost(request, body);
        HttpURLConnection conn = openConnection2(request, body);
        applyRequestSettings(conn, request, holder.result);
        logRequestHeaders(conn, request);
        writePostBody(conn, body);
        return readResponse(conn);
    }

    /**
     * 创建 HttpURLConnection
     */
    private HttpURLConnection openConnection2(FetchRequest request, FetchRequest.RequestBody2 body) throws IOException {
        // The connection is opened on body.url, which may already be the resolved URL.
        URL url = new URL(body.url);

        return (HttpURLConnection) url.openConnection();
    }

    @Override
    public boolean isUsingHttpDns(String url) {
        return HttpDnsAgent.isUsingHttpDns(url);
    }

    @Override
    public boolean switchDnsMode(String url) {
        Logger2.debug(String.format("switchDnsMode: %s", url));
        // The switch is made for the dnsTag field inherited from UrlFetcher.
        return HttpDnsAgent.switchDnsMode(dnsTag, url);
    }

    @Override
    protected void release() {
    }

    @Override
    public WebResourceResponse interceptRequest(FetchRequest request) {
        try {
            // 检查是否正在使用 HTTP DNS，如果不是则返回 null
            if (isUsingHttpDns(request.url)) {
                Result result = fetchInternal(request);
                // An IOException from fetching, or any other exception raised while building this
                // response, makes the method return null.
                return new WebResourceResponse(
                        result.mimeType,
                        result.encoding,
                        result.statusCode,
                        result.reasonPhrase,
                        result.headers,
                        result.inputStream);
            }
        } catch (IOException e) {
            Logger2.logException(e);
        } catch (Exception e) {
        }
        return null;
    }

    // ========== 私有辅助方法 ==========

    /**
     * 解析主机，使用 HTTP DNS
     */
    private DnsResultHolder resolveHost(FetchRequest request, FetchRequest.RequestBody2 body) {
        DnsResultHolder holder = new DnsResultHolder();
        // The whole URL is resolved, not only the host.
        ResolveDnsResult dnsResult = HttpDnsAgent.resolveDnsResult(body.url);
        holder.result = dnsResult;

        // 有解析结果时，URL 替换为解析结果中的 URL
        if (dnsResult != null) {
            // When a result exists, the connection is made to the result's URL, and the same
            // result's wrap is applied later in applyRequestSettings.
            body.url = dnsResult.url;
        }

        Logger2.debug("\n\nfetch: " + body.url);
        return holder;
    }

    /**
     * 应用请求设置
     */
    private void applyRequestSettings(HttpURLConnection conn, FetchRequest request, ResolveDnsResult wrap) {
        // 应用 HTTP DNS 设置
        if (wrap != null) {
            // The DNS wrap is applied before the other settings.
            wrap.wrap(conn);
        }

        // 设置字符集
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        // 设置超时
        conn.setConnectTimeout(request.connectTimeout);
        // Both timeouts are in milliseconds; in HttpURLConnection a value of 0 means no timeout.
        conn.setReadTimeout(request.readTimeout);

        // 基本配置
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // 设置请求方法
        try {
            // For any other method code, HttpURLConnection keeps its default method, GET.
            if (request.requestMethod == 0) {
                conn.setRequestMethod("GET");
            } else if (1 == request.requestMethod) {
                conn.setRequestMethod("POST");
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * 记录请求 headers
     */
    private void logRequestHeaders(HttpURLConnection conn, FetchRequest request) {
        StringBuilder builder = new StringBuilder("\n\nfetch: headers:");
        // Besides logging, this call is where the request headers are added to the connection.
        addHeaders(conn, request.headers, builder);
        Logger2.debug(builder.toString());
    }

    /**
     * 添加 headers 到连接
     */
    private void addHeaders(HttpURLConnection conn, Map<String, String> headers, StringBuilder builder) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                try {
                    // addRequestProperty appends rather than replaces, so a caller-supplied
                    // Accept-Charset ends up alongside the UTF-8 value set earlier.
                    conn.addRequestProperty(
                            entry.getKey(),
                            entry.getValue()
                    );
                    builder.append("\n  ").append(entry.getKey()).append(": ").append(entry.getValue());
                } catch (IllegalArgumentException e) {
                    Logger2.logException(e);
                }
            }
        }
    }

    /**
     * 写入 POST body
     */
    private void writePostBody(HttpURLConnection conn, FetchRequest.RequestBody2 body) throws IOException {
        // With no data, nothing is written. GET requests, and POST requests with neither a body
        // nor params, send no body.
        if (body.data == null) return;

        Logger2.debug("\n\nfetch: post_data: " + new String(body.data));

        conn.setDoOutput(true);
        DataOutputStream dataStream = new DataOutputStream(conn.getOutputStream());
        try {
            dataStream.write(body.data);
        } finally {
            // The stream is closed in finally even if the write fails.
            dataStream.close();
        }
    }

    /**
     * 读取响应
     */
    private Result readResponse(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request and waits for the response if that has not happened
        // yet. It returns -1 when the reply is not valid HTTP.
        Result result = new Result();

        // 获取响应码
        result.statusCode = conn.getResponseCode();
        result.reasonPhrase = conn.getResponseMessage();

        Logger2.debug(String.format(Locale.CHINA, "fetch resp: code = %d, reason = %s", result.statusCode, result.reasonPhrase));

        // A code of -1 is turned into an IOException so callers never see it as a status.
        if (result.statusCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        // 获取响应头
        result.headers = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder("\n\nfetch: resp_headers:");
        Map<String, List<String>> headerMap = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            // Only one value is stored per header name.
            String value = conn.getHeaderField(entry.getKey());
            result.headers.put(entry.getKey(), value);
            builder.append("\n  ").append(entry.getKey()).append(": ").append(value);
        }
        Logger2.debug(builder.toString());

        // 解析 content-type 获取 mimeType 和 encoding
        parseContentType(conn, result);

        // 获取输入流
        try {
            // For error statuses, such as 404, getInputStream throws, so the error stream is used
            // instead. The error stream can be null when there is no body.
            result.inputStream = conn.getInputStream();
        } catch (IOException e) {
            // 如果无法获取成功流，尝试获取错误流
            result.inputStream = conn.getErrorStream();
        }

        return result;
    }

    /**
     * 解析 Content-Type 响应头，提取 mimeType 和 encoding
     * 格式示例: "text/html; charset=UTF-8"
     */
    private void parseContentType(HttpURLConnection conn, Result result) {
        try {
            String contentType = conn.getContentType();
            if (contentType == null) {
                return;
            }

            // For "text/html; charset=UTF-8", mimeType is "text/html" and encoding is "UTF-8".
            String[] parts = contentType.split(";");
            // Only the first two segments are read. A bare "application/json" sets mimeType and
            // leaves encoding null.
            if (parts.length > 0) {
                result.mimeType = parts[0].trim();
            }
            if (parts.length > 1) {
                result.encoding = parts[1].trim().replaceFirst("(?i)^charset=", "");
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    @Override
    protected void initHttpDns(String appKey) {
        // HTTP DNS is registered under dnsTag with the given key, then tagged with the game id
        // from AppContext.
        Logger2.debug(String.format("initHttpDns: %s, %s", HttpDnsAgent.getVersion(), appKey));
        HttpDnsAgent.initHttpDns(this.dnsTag, appKey);
        HttpDnsAgent.setJfGameId(AppContext.gameId);
    }
}
