package com.netease.ntunisdk.modules.canary.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Region resolver for configuration CDN domain selection.
 * <p>
 * 使用 EB 标志进行判定：
 * - EB=1: <strong>海外环境</strong>
 * - EB!=1或其他: <strong>国内环境</strong>
 * <p>
 * 配置文件读取优先级：
 * <ol>
 * <li>ntunisdk_config
 * <li>ntunisdk.cfg
 * </ol>
 */
public class RegionResolver {

    private static final String TAG = "RegionResolver";

    /** 国内配置域名。 */
    public static final String DOMAIN_CN = "cfg.cdn.domestic.example";

    /** 海外配置域名。 */
    public static final String DOMAIN_OVERSEAS = "cfg.cdn.overseas.example";

    /** EB JSON 字段名 */
    private static final String EB = "EB";

    /**
     * 按优先级顺序读取配置文件。
     *
     * @param context Application context
     * @return 配置内容字符串，未找到或读取失败返回 null
     */
    private static String readConfigFile(Context context) {
        // ntunisdk_config wins whenever it opens. ntunisdk.cfg is tried only when it fails.
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        String config = null;

        // 优先级 1：尝试读取 ntunisdk_config
        try {
            inputStream = am.open("ntunisdk_config", AssetManager.ACCESS_BUFFER);
        } catch (IOException e) {
            LogHelper.d(TAG, "ntunisdk_config not found, try ntunisdk.cfg");
        }

        // 优先级 2：找不到则尝试读取 ntunisdk.cfg
        try {
            if (inputStream == null) {
                // If this open also fails, the exception is caught below and null is returned.
                inputStream = am.open("ntunisdk.cfg", AssetManager.ACCESS_BUFFER);
            }

            if (inputStream == null) {
                LogHelper.d(TAG, "ntunisdk_config and ntunisdk.cfg not found");
                return null;
            }

            // 读取配置文件内容
            int size = inputStream.available();
            // An empty asset is treated like a missing one and yields null, so the region resolves
            // as domestic.
            if (size == 0) {
                return null;
            }

            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            config = new String(buffer, "UTF-8");
            return config;

        } catch (Exception e) {
            LogHelper.d(TAG, "Failed to read config file: " + e.getMessage());
            return null;

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 从配置文件中读取并解析 EB 标志。
     * EB=1 表示海外环境，
     * EB!=1 或无此字段表示国内环境。
     *
     * @param context Application context
     * @return true 如果是海外环境
     */
    private static boolean readEBOverseas(Context context) {
        // With no context, the region defaults to domestic.
        if (context == null) {
            return false;
        }

        String config = readConfigFile(context);
        if (config == null) {
            return false;
        }

        // 解析 JSON 并提取 EB 字段
        try {
            // A top-level value that is not an object fails the cast. It is caught, and the result
            // is domestic.
            JSONObject json = (JSONObject) new JSONTokener(config).nextValue();

            if (json.has(EB)) {
                // Only the exact text "1" means overseas. Values such as "01" or " 1" resolve as
                // domestic.
                String ebValue = json.getString(EB);
                // EB=1 表示海外环境
                return "1".equals(ebValue);
            }
        } catch (Exception e) {
            LogHelper.d(TAG, "Failed to parse EB from config: " + e.getMessage());
        }

        // 无法解析，默认假设为国内环境
        return false;
    }

    /**
     * 根据 EB 标志解析合适的 CDN 域名。
     * <p>
     * 判定逻辑：
     * <ul>
     * <li>EB=1: 海外环境 → DOMAIN_OVERSEAS</li>
     * <li>EB!=1 或无此字段: 国内环境 → DOMAIN_CN</li>
     * </ul>
     *
     * @param context Application context
     * @return CDN 域名（国内或海外）
     */
    public static String resolve(Context context) {
        // Never fails: every read or parse problem resolves to DOMAIN_CN.
        boolean overseas = readEBOverseas(context);
        String domain = overseas ? DOMAIN_OVERSEAS : DOMAIN_CN;
        LogHelper.d(TAG, "Resolved domain: " + domain
                + " (isOverseas=" + overseas + ")");
        return domain;
    }
}
