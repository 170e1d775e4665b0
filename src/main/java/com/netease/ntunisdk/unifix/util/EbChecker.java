/*
 * Decides whether the EB flag is on and keeps the answer in the static ebEnabled. checkEb first
 * reads the cached JSON file eb.info from the UniFix data directory and trusts it only when its
 * base_apk_path equals the current base APK path. Otherwise it calls loadEbFromConfig, which reads
 * the asset ntunisdk_config and then ntunisdk.cfg, and writes the new value back to the cache
 * together with the path. Failures are logged and never thrown to the caller.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 判断EB配置，结果按base.apk路径缓存在eb.info中
 */
public class EbChecker {
    public static final String EB_INFO_FILE = "CheckEB";
    /**
     * Set to true only by loadEbFromConfig; checkEb can also copy a cached false into it.
     */
    public static boolean ebEnabled;
    public static final String EB_INFO_NAME = "eb.info";
    public static final String EB_KEY = "eb";

    public static void checkEb(Context context) {
        try {
            // Stays null when the cache is missing, empty, unparsable or written for another base
            // APK path, and that null forces a reload from the assets.
            Boolean ebIs1 = null;
            File ebInfoFile = new File(UniFixDataFiles.getUfDataDir(context), EB_INFO_NAME);
            String infoString = ebInfoFile.exists() ? UniFixDataFiles.readFileString(ebInfoFile.getAbsolutePath()) : null;
            if (!TextUtils.isEmpty(infoString)) {
                try {
                    JSONObject info = new JSONObject(infoString);
                    String baseApkPath = UniFixDataFiles.getBaseApkPath(context);
                    // A different base APK path, such as after the app is updated, makes the
                    // cached answer stale, so it is ignored.
                    if (!TextUtils.isEmpty(baseApkPath) && baseApkPath.equals(info.optString("base_apk_path"))) {
                        ebIs1 = info.optBoolean(EB_KEY);
                    }
                } catch (Throwable ignored) {
                    // 缓存内容无效时重新读取配置
                }
            }
            if (null == ebIs1) {
                loadEbFromConfig(context);
                JSONObject info = new JSONObject();
                info.put("base_apk_path", UniFixDataFiles.getBaseApkPath(context));
                info.put(EB_KEY, ebEnabled);
                // Stores the path next to the flag so the next call can skip the asset reads while
                // the APK is unchanged.
                UniFixDataFiles.writeFileString(ebInfoFile.getAbsolutePath(), info.toString());
            } else {
                UniFixLog.debug(EB_INFO_FILE, "checkEB -> read from storage");
                ebEnabled = ebIs1;
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("checkEB -> t: ", t, EB_INFO_FILE);
        }
    }

    public static void loadEbFromConfig(Context context) {
        try {
            Boolean ebIs1 = null;
            try (InputStream inputStream = context.getAssets().open("ntunisdk_config")) {
                // Sizes the buffer from available() and fills it with a single read before parsing
                // it as JSON.
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                JSONObject jsonObject = new JSONObject(new String(bytes));
                if (jsonObject.has("EB")) {
                    // Only the string "1" counts as enabled, so "0" or "true" gives false; a
                    // missing EB key leaves the value null.
                    ebIs1 = "1".equals(jsonObject.getString("EB"));
                }
            } catch (Exception ignored) {
                // 配置文件缺失或无法解析时继续检查下一个
            }
            // The second asset is read only when the first one failed or had no EB key.
            if (null == ebIs1) {
                try (InputStream inputStream = context.getAssets().open("ntunisdk.cfg")) {
                    byte[] bytes = new byte[inputStream.available()];
                    inputStream.read(bytes);
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    if (jsonObject.has("EB")) {
                        ebIs1 = "1".equals(jsonObject.getString("EB"));
                    }
                } catch (Exception ignored) {
                    // 配置文件缺失或无法解析时视为未设置
                }
            }
            UniFixLog.debug(EB_INFO_FILE, "checkEBInner -> ebIs1: " + ebIs1);
            // A false or absent result leaves ebEnabled as it was and never resets it.
            if (null != ebIs1 && ebIs1) {
                ebEnabled = true;
            }
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(EB_INFO_FILE, "checkEBInner -> e: " + e);
        }
    }
}
