/*
 * Holds a lazily created singleton whose only state is one HttpUrlFetcher. It also groups the HTTP
 * method parser, the fetch result holder and the callback interface used on the fetch path.
 */
package com.netease.mpay.net.internal.fetchurl;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 短链接请求管理器（单例）
 * 使用 HttpUrlFetcher 基于 HttpURLConnection 实现 HttpDNS 功能
 */
public class FetchUrlManager {

    /**
     * The method is synchronized so concurrent first calls create a single manager. Callers
     * receive the fetcher, never the manager itself.
     */
    public static synchronized UrlFetcher getInstance() {
        if (instance == null) {
            instance = new FetchUrlManager();
        }
        return instance.fetcher;
    }

    /**
     * HTTP方法解析器
     */
    public static abstract class HttpMethodParser {
        /**
         * Matching ignores case: "get" gives 0 and "Post" gives 1, while null, an empty string or
         * "PUT" give -1.
         */
        static public int parseMethod(String m) {
            if (TextUtils.isEmpty(m))
                return -1;
            String u = m.toUpperCase();
            if ("GET".equals(u)) {
                return 0;
            } else if ("POST".equals(u)) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * 请求结果
     */
    public final static class FetchResult {
        public int statusCode;
        /**
         * This is a raw map; FetchUrlAdapter copies it as String keys and String values.
         */
        public HashMap headers;
        public byte[] body;
    }

    /**
     * 请求回调接口
     */
    public interface FetchCallback {
        void onStart();

        void onError(int code, String message);

        boolean isCancelled();

        void onFinish();
    }

    private FetchUrlManager() {
    }

    private static FetchUrlManager instance = null;

    /**
     * One HttpUrlFetcher is created per manager, so all callers of getInstance share it.
     */
    private UrlFetcher fetcher = new HttpUrlFetcher();
}
