/*
 * Static settings for the fetch path: a debug flag, an app key derived from AppContext.appInfo,
 * and URL patterns.
 */
package com.netease.mpay.net.internal.fetchurl;

import android.content.Context;

import com.netease.mpay.AppContext;

import java.util.regex.Pattern;

/**
 * 短链接请求配置
 */
public abstract class FetchUrlConfig {
    /**
     * This flag is public and mutable, and UrlPatterns.parseRequest reads it.
     */
    public static boolean debugEnabled = false;

    public static void initialize(Context appCtx) {
    }

    /**
     * 获取 AppKey
     *
     * @return appKey
     */
    public static String getAppKey() {
        // 从 appInfo 中获取 AppKey
        if (AppContext.appInfo != null && AppContext.appInfo.appKey != null) {
            // Only keys with the "mk_" prefix are used, with the prefix removed; for example,
            // "mk_abc123" gives "abc123". Keys without the prefix, a missing appInfo and a null
            // appKey all fall through to the fixed return value.
            String appKey = AppContext.appInfo.appKey;
            if (appKey.startsWith("mk_")) {
                return appKey.substring(3);
            }
        }
        // 默认返回 xxx
        return "xxx";
    }

    /**
     * Both patterns accept an optional http or https host and path prefix before the fixed path.
     * For example, "/games/g-1/login_methods" matches on its own, with group 2 equal to "g-1".
     */
    public static abstract class UrlPatterns {
        // 匹配 /games/{game_id}/login_methods
        private final static Pattern gameLoginPattern = Pattern.compile("^(https?://[\\w.-]+(?:/[\\w.-]+)*)?/games/([\\w-]+)/login_methods$");

        // 匹配 /devices/{device_id}/users/{unikey}
        private final static Pattern deviceUserPattern = Pattern.compile("^(https?://[\\w.-]+(?:/[\\w.-]+)*)?/devices/([\\w-]+)/users/([\\w-]+)$");

        static FetchUrlManager.FetchResult parseRequest(FetchRequest request) {
            boolean isPost = FetchUrlConfig.debugEnabled;
            return null;
        }
    }
}
