/*
 * Keeps a local WebView type override under one key in a private SharedPreferences file, with a
 * static in-memory copy of the type and of whether the key exists. init must run once with a
 * Context before the lazy loaders can reach the file. setWebViewType and resetWebViewType write or
 * remove the key and update both cached fields together. getWebViewType and getConfigSource return
 * fixed values and read none of this state.
 */
package com.netease.mpay.widget.webview.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.Logger2;

/**
 * WebView 配置管理器
 *
 * 通过 SharedPreferences 持久化本地的 WebView 类型覆盖配置。
 */
public class WebViewConfigManager {

    private static final String KEY_WEBVIEW_TYPE = "mpay_webview_type";
    private static final String PREFS_NAME = "mpay_config";
    private static final String TAG = "WebViewConfigManager";

    private WebViewConfigManager() {
    }

    /**
     * 获取配置来源描述
     *
     * @return "disabled"
     */
    public static String getConfigSource() {
        return "disabled";
    }

    /**
     * 获取当前生效的 WebView 类型
     *
     * @return 当前应使用的 WebViewType
     */
    public static WebViewType getWebViewType() {
        return WebViewType.MPAYWEBVIEW;
    }

    /**
     * 初始化配置管理器（仅首次调用生效）
     *
     * @param context 用于获取 Application context
     */
    public static void init(Context context) {
        // Only the first call takes effect; later calls return at once, so a different context
        // passed later is ignored.
        if (sAppContext != null) {
            return;
        }
        // The context is stored before loadConfig runs, because getPrefs returns null while
        // sAppContext is null.
        sAppContext = context.getApplicationContext();
        loadConfig();
        Logger2.d("WebViewConfigManager: initialized, webViewType=" + getWebViewType());
    }

    /**
     * 变更 WebView 类型（持久化本地覆盖）
     *
     * @param context 用于访问 SharedPreferences
     * @param type 要设置的 WebView 类型
     */
    public static void setWebViewType(Context context, WebViewType type) {
        // apply writes to disk asynchronously, so the static fields are updated right away and
        // later reads in this process see the new type.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_WEBVIEW_TYPE, type.name()).apply();
        sCachedType = type;
        sHasLocalConfig = Boolean.TRUE;
        Logger2.d("WebViewConfigManager: WebView type set to " + type.name() + " (local config)");
    }

    /**
     * 重置为构建配置默认值（清除本地覆盖）
     *
     * @param context 用于访问 SharedPreferences
     */
    public static void resetWebViewType(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_WEBVIEW_TYPE).apply();
        sCachedType = null;
        sHasLocalConfig = Boolean.FALSE;
        Logger2.d("WebViewConfigManager: WebView type reset to build config default");
    }

    // ========== 内部方法 ==========

    private static volatile Context sAppContext;
    /**
     * Null means not yet read; it is filled lazily by getCachedType or set directly by
     * setWebViewType.
     */
    private static WebViewType sCachedType;
    /**
     * Three states: null means the file has not been checked yet, and TRUE or FALSE caches whether
     * the key exists.
     */
    private static Boolean sHasLocalConfig;

    private static SharedPreferences getPrefs() {
        if (sAppContext == null)
            return null;
        return sAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void loadConfig() {
        hasLocalConfig();
        // The type is read only when the key exists. The null check covers the case where the
        // prefs were unavailable and the flag stayed null.
        if (sHasLocalConfig != null && sHasLocalConfig) {
            getCachedType();
        }
    }

    private static boolean hasLocalConfig() {
        if (sHasLocalConfig != null) {
            return sHasLocalConfig;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return false;
        }
        boolean contains = prefs.contains(KEY_WEBVIEW_TYPE);
        sHasLocalConfig = contains;
        return contains;
    }

    private static WebViewType getCachedType() {
        if (sCachedType != null) {
            return sCachedType;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return WebViewType.MPAYWEBVIEW;
        }
        String value = prefs.getString(KEY_WEBVIEW_TYPE, null);
        if (value != null) {
            try {
                // An unknown stored name makes valueOf throw. The exception is logged and
                // MPAYWEBVIEW is returned without caching, so the next call reads the file again.
                sCachedType = WebViewType.valueOf(value);
                return sCachedType;
            } catch (IllegalArgumentException e) {
                Logger2.logException(e);
            }
        }
        return WebViewType.MPAYWEBVIEW;
    }

    /**
     * 重置缓存状态
     */
    static void resetCachedState() {
        // Clearing sAppContext lets the next init call run again and reload from the file.
        sAppContext = null;
        sCachedType = null;
        sHasLocalConfig = null;
    }

}
