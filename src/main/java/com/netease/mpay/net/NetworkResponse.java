/*
 * Immutable result of one network call, built through NetworkResponseBuilder. The status code is
 * fixed when the builder is created, and body, headers and timing are optional. Headers are copied
 * into an unmodifiable map at build time, while the body array is stored as given. getBodyText
 * decodes the body as UTF-8 through decodeBody.
 */
package com.netease.mpay.net;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络响应封装类。
 */
public final class NetworkResponse {

    private final int statusCode;
    private final byte[] body;
    private final Map headers;
    private final long networkTimeMs; // 网络耗时（毫秒）

    private NetworkResponse(NetworkResponseBuilder builder) {
        this.statusCode = builder.statusCode;
        this.body = builder.body;
        // A null headers map becomes an empty map, so toString and getHeaders never see null.
        this.headers = builder.headers != null
                ? Collections.unmodifiableMap(new HashMap<String, String>(builder.headers))
                : Collections.emptyMap();
        this.networkTimeMs = builder.networkTimeMs;
    }

    public byte[] getBody() {
        return body;
    }

    // ==================== Getters ====================
    public String getBodyText() {
        // Returns null rather than an empty string when the body is missing or has no bytes.
        return decodeBody("UTF-8");
    }

    public Map getHeaders() {
        return headers;
    }

    public long getNetworkTimeMs() {
        return networkTimeMs;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "NetworkResponse{" +
                "statusCode=" + statusCode +
                ", body=" + (body != null ? body.length + " bytes" : "null") +
                ", headers=" + headers.size() +
                ", networkTimeMs=" + networkTimeMs +
                '}';
    }

    /**
     * 按指定字符集解码响应体
     * @param charsetName 字符集名称
     * @return 解码后的字符串；若响应体为空则返回 null
     */
    public String decodeBody(String charsetName) {
        if (body == null || body.length == 0) {
            return null;
        }

        try {
            return new String(body, charsetName);
        } catch (UnsupportedEncodingException e) {
            // 编码不支持时，fallback 到平台默认编码
            return new String(body);
        }
    }

    public static final class NetworkResponseBuilder {

        private final int statusCode;
        private byte[] body;
        private Map headers;
        private long networkTimeMs;

        /**
         * The status code is stored without checks; any int, including 0 or a negative value, is
         * accepted.
         */
        public NetworkResponseBuilder(int statusCode) {
            this.statusCode = statusCode;
        }

        public NetworkResponseBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public NetworkResponseBuilder setHeaders(Map headers) {
            this.headers = headers;
            return this;
        }

        /**
         * 设置网络耗时。
         * @param networkTimeMs 耗时（毫秒）
         * @return 构建器
         */
        public NetworkResponseBuilder setNetworkTimeMs(long networkTimeMs) {
            // If this is never called, the time stays 0.
            this.networkTimeMs = networkTimeMs;
            return this;
        }

        /**
         * 构建 NetworkResponse 实例。
         *
         * @return NetworkResponse 实例
         */
        public NetworkResponse build() {
            return new NetworkResponse(this);
        }
    }
}
