/*
 * Answers whether CommonNet should be used and which layer made that decision. A Canary value,
 * queried on every call, wins. Otherwise the stored use flag counts only when the has-local-config
 * flag is true; failing that, the answer is false. init must run first to store the context.
 * Before that, preference reads return false without caching; after the first successful read,
 * each preference value stays cached for the rest of the process.
 */
package com.netease.mpay.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.Logger2;
import com.netease.mpay.canary.CanaryHelper;

/**
 * Network configuration manager.
 * Canary 下发的值有最高优先级。
 *
 * 优先级（从高到低）：
 * 1. Canary feature flag（如果 Canary 下发了值，优先使用）
 * 2. 本地配置（如果存在）
 * 3. 默认（本地没有配置时使用 FetchUrl）
 *
 * 决策流程：
 * 1. Canary feature flag "mpay_network"
 *    - 如果 Canary 下发了值，优先使用 Canary 的值
 *    - Canary true  → 使用 CommonNet
 *    - Canary false → 使用 FetchUrl
 * 2. 如果 Canary 没有下发（null）
 *    - 使用本地配置
 * 3. 如果没有本地配置
 *    - 默认使用 FetchUrl
 */
public abstract class NetworkConfigManager {

    private static final String PREFS_NAME = "mpay_network_config";
    private static final String KEY_USE_COMMONNET = "use_commonnet";
    private static final String KEY_HAS_LOCAL_CONFIG = "has_local_config";

    // Lazily loaded cache
    private static volatile Context appContext;
    /**
     * null means the value has not yet been read from preferences; once set, these values are
     * never reset.
     */
    private static Boolean useCommonNetCache;
    private static Boolean hasLocalConfigCache;

    /**
     * 初始化（保存 context 引用并预读配置）
     */
    public static void init(Context context) {
        // Only the first call stores a context and registers with CanaryHelper; later calls change
        // nothing.
        if (appContext != null) {
            return; // 已初始化，避免重复初始化
        }
        appContext = context.getApplicationContext();
        CanaryHelper.registerSdk();
        // 初始化时读取 SharedPreferences，避免后续调用的开销
        preload();
        Logger2.d("NetworkConfigManager: initialized, useCommonNet="
                + isUseCommonNet() + ", source=" + getSource());
    }

    private static boolean readUseCommonNet() {
        if (useCommonNetCache != null) {
            return useCommonNetCache;
        }

        SharedPreferences prefs = getPrefs();
        // Returning before filling the cache lets a call made after init still read the real
        // value.
        if (prefs == null) {
            return false;
        }

        useCommonNetCache = prefs.getBoolean(KEY_USE_COMMONNET, false);
        return useCommonNetCache;
    }

    /**
     * 获取 SharedPreferences；未初始化时返回 null
     */
    private static SharedPreferences getPrefs() {
        if (appContext == null) {
            return null;
        }
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean readHasLocalConfig() {
        if (hasLocalConfigCache != null) {
            return hasLocalConfigCache;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return false;
        }

        hasLocalConfigCache = prefs.getBoolean(KEY_HAS_LOCAL_CONFIG, false);
        return hasLocalConfigCache;
    }

    /**
     * Check if CommonNet should be used.
     */
    public static boolean isUseCommonNet() {
        Boolean canaryValue = CanaryHelper.isFeatureEnabled("mpay_network");
        if (canaryValue != null) {
            return canaryValue;
        }

        // Example: has_local_config false and use_commonnet true gives false, because the stored
        // use flag is ignored.
        if (readHasLocalConfig()) {
            return readUseCommonNet();
        }

        return false;
    }

    /**
     * Pre-warm all configuration values.
     */
    private static void preload() {
        readHasLocalConfig();
        // Reads the use flag only when a local config exists, matching the lookup order in
        // isUseCommonNet.
        if (hasLocalConfigCache != null && hasLocalConfigCache) {
            readUseCommonNet();
        }
    }

    /**
     * Follows the same order as isUseCommonNet, so the label names the layer whose value was used.
     */
    public static String getSource() {
        Boolean canaryValue = CanaryHelper.isFeatureEnabled("mpay_network");
        if (canaryValue != null) {
            return "canary";
        }

        if (readHasLocalConfig()) {
            return "local";
        }

        return "default";
    }
}
