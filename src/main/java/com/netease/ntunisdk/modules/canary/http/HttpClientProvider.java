/*
 * Supplies the HttpClient the module uses: a client injected by the host if one is set, otherwise
 * a shared AndroidHttpClient created on first use. The injected client sits in an AtomicReference
 * and is read on every getHttpClient() call, so setting or clearing it takes effect on the next
 * call. cleanup() also drops the cached default, so a new one is built on the next request.
 */
package com.netease.ntunisdk.modules.canary.http;

import java.util.concurrent.atomic.AtomicReference;

/**
 * HTTP客户端提供者
 * 支持宿主注入自定义HttpClient实现
 */
public class HttpClientProvider {

    private static final AtomicReference<HttpClient> customHttpClient = new AtomicReference<>(null);

    /**
     * volatile lets the double-checked locking below publish a fully built instance to other
     * threads.
     */
    private static volatile HttpClient defaultHttpClient;

    /**
     * 设置自定义HttpClient实现
     */
    public static void setCustomHttpClient(HttpClient httpClient) {
        customHttpClient.set(httpClient);
    }

    /**
     * 获取HttpClient实例
     *
     * @return HttpClient实例
     */
    public static HttpClient getHttpClient() {
        // 优先返回自定义实现
        HttpClient custom = customHttpClient.get();
        if (custom != null) {
            return custom;
        }

        // 使用双重检查锁定模式实现单例
        if (defaultHttpClient == null) {
            synchronized (HttpClientProvider.class) {
                if (defaultHttpClient == null) {
                    defaultHttpClient = new AndroidHttpClient();
                }
            }
        }
        return defaultHttpClient;
    }

    /**
     * 判断是否使用自定义HttpClient
     *
     * @return true-使用自定义, false-使用默认
     */
    public static boolean isUsingCustomHttpClient() {
        return customHttpClient.get() != null;
    }

    /**
     * 重置为默认HttpClient
     * 清除自定义HttpClient，恢复使用默认Android实现
     */
    public static void resetToDefault() {
        // Unlike cleanup(), this keeps the cached default instance.
        customHttpClient.set(null);
    }

    /**
     * 清理资源
     * 清除自定义和默认HttpClient的引用
     */
    public static void cleanup() {
        synchronized (HttpClientProvider.class) {
            customHttpClient.set(null);
            if (defaultHttpClient != null) {
                defaultHttpClient = null;
            }
        }
    }

    private HttpClientProvider() {
        // 工具类不允许实例化
        throw new UnsupportedOperationException("Utility class");
    }
}
