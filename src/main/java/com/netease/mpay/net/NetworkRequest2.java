/*
 * Immutable description of one HTTP request, assembled through NetworkRequestBuilder. get or post
 * fixes the URL and method code, and chained setters fill in headers, body, timeouts and tag.
 * build hands the builder to the private constructor, which copies the headers into an
 * unmodifiable map. The URL is checked when the builder is created, and the timeouts start at
 * 10000 ms to connect and 15000 ms to read unless overridden.
 */
package com.netease.mpay.net;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求封装类。
 *
 */
public final class NetworkRequest2 {

    private final String url;
    /**
     * get and post produce only 0 and 1, but the public builder constructor accepts any int;
     * isPost is true only for 1, while toString prints POST for every nonzero value.
     */
    private final int method; // 0=GET, 1=POST
    private final Map headers;
    private final byte[] body;
    private final int connectionTimeoutMs;
    private final int socketTimeoutMs;
    private final String tag; // 用于业务区分

    private NetworkRequest2(NetworkRequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // Copying means later edits to the map passed to setHeaders do not reach the built
        // request; a null map becomes an empty one, so headers is never null.
        this.headers = builder.headers != null
                ? Collections.unmodifiableMap(new HashMap<String, String>(builder.headers))
                : Collections.emptyMap();
        // The body array is held as given, so changes made to that array after build are visible
        // here and through getBody.
        this.body = builder.body;
        this.connectionTimeoutMs = builder.connectionTimeoutMs;
        this.socketTimeoutMs = builder.socketTimeoutMs;
        this.tag = builder.tag;
    }

    // ==================== Getters ====================

    public byte[] getBody() {
        return body;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public Map getHeaders() {
        return headers;
    }

    public int getSocketTimeoutMs() {
        return socketTimeoutMs;
    }

    public String getUrl() {
        return url;
    }

    // ==================== 静态工厂方法 ====================

    /**
     * 获取请求方法：true=POST, false=GET
     */
    public boolean isPost() {
        return method == 1;
    }

    /**
     * 创建 GET 请求构建器。
     *
     * @param url 请求 URL
     * @return 构建器
     */
    public static NetworkRequestBuilder get(String url) {
        return new NetworkRequestBuilder(url, 0);
    }

    /**
     * 创建 POST 请求构建器。
     *
     * @param url 请求 URL
     * @return 构建器
     */
    public static NetworkRequestBuilder post(String url) {
        return new NetworkRequestBuilder(url, 1);
    }

    // ==================== 调试工具方法 ====================

    @Override
    public String toString() {
        return "NetworkRequest{" +
                "url='" + url + '\'' +
                ", method=" + (method == 0 ? "GET" : "POST") +
                ", headers=" + headers.size() +
                ", body=" + (body != null ? body.length + " bytes" : "null") +
                ", connectionTimeoutMs=" + connectionTimeoutMs +
                ", socketTimeoutMs=" + socketTimeoutMs +
                ", tag='" + tag + '\'' +
                '}';
    }

    /**
     * 构建器模式实现，支持链式调用。
     */
    public static final class NetworkRequestBuilder {

        private final String url;
        private final int method;
        private Map headers;
        private byte[] body;
        private int connectionTimeoutMs;
        private int socketTimeoutMs;
        private String tag;

        public NetworkRequestBuilder(String url, int method) {
            // Example: post("") or get(null) throws IllegalArgumentException before any setter
            // runs.
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("URL cannot be null or empty");
            }
            this.url = url;
            this.method = method;
            // 默认超时
            this.connectionTimeoutMs = 10000; // 10秒连接超时
            this.socketTimeoutMs = 15000;     // 15秒读取超时
        }

        /**
         * 设置请求头
         *
         * @param headers 请求头 Map
         * @return 构建器
         */
        public NetworkRequestBuilder setHeaders(Map headers) {
            this.headers = headers;
            return this;
        }

        /**
         * 设置读取超时时间。
         *
         * @param socketTimeoutMs 超时时间（毫秒）
         * @return 构建器
         */
        public NetworkRequestBuilder setSocketTimeout(int socketTimeoutMs) {
            this.socketTimeoutMs = socketTimeoutMs;
            return this;
        }

        /**
         * 设置请求体（字节数组）。
         *
         * @param body 请求体数据
         * @return 构建器
         */
        public NetworkRequestBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * 设置请求标签（用于业务区分）。
         *
         * @param tag 标签
         * @return 构建器
         */
        public NetworkRequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * 设置请求体（文本）。
         *
         * @param bodyText 请求体文本
         * @return 构建器
         */
        public NetworkRequestBuilder setBodyText(String bodyText) {
            // A null text leaves any earlier body unchanged, unlike setBody(null), which clears
            // it; the platform-default fallback runs only if the UTF-8 conversion throws.
            if (bodyText != null) {
                try {
                    this.body = bodyText.getBytes("UTF-8");
                } catch (Exception e) {
                    this.body = bodyText.getBytes();
                }
            }
            return this;
        }

        /**
         * 设置连接超时时间。
         *
         * @param connectionTimeoutMs 超时时间（毫秒）
         * @return 构建器
         */
        public NetworkRequestBuilder setConnectionTimeout(int connectionTimeoutMs) {
            // No range check is done; the value is stored as given.
            this.connectionTimeoutMs = connectionTimeoutMs;
            return this;
        }

        /**
         * 构建 NetworkRequest2 实例。
         *
         * @return NetworkRequest2 实例
         */
        public NetworkRequest2 build() {
            // Each call builds a new request from the builder's current state and copies the
            // headers again.
            return new NetworkRequest2(this);
        }
    }
}
