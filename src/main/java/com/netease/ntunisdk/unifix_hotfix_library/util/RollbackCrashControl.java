/*
 * Decides whether rollback after a launch crash is disabled by reading a flag from the bundled
 * asset channel_unifix_data. The result is cached in an info file in the UniFix data directory.
 * The cache is tagged with the base APK path, and it is reused only while getBaseApkPath returns
 * that same path; otherwise the asset is read again. The asset may be plain JSON or Base64-encoded
 * JSON, and isBase64Encoded tells the two apart. Every failure path yields false, and
 * checkRollbackDisabledSafely wraps the call so that even a Throwable is swallowed.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.netease.ntunisdk.unifix_hotfix_library.ExceptionLogger;

public class RollbackCrashControl {
    public static final String TAG = "RollbackAfterLaunchCrashControl";
    // 如果 assets/channel_unifix_data 存在 DISABLE_ROLLBACK_AFTER_LAUNCH_CRASH:1，则生效
    public static final String DISABLE_KEY = "DISABLE_ROLLBACK_AFTER_LAUNCH_CRASH";
    public static final String INFO_FILE_NAME = "ralc" + ".info";
    public static final String DISABLE_ROLLBACK_KEY = "disable_rollback";

    /**
     * Decodes and then re-encodes the input, and treats it as Base64 only if the round trip
     * reproduces the input; malformed input makes decode throw, which returns false.
     */
    public static boolean isBase64Encoded(String Hql2Str) {
        try {
            byte[] buff = Base64.decode(Hql2Str, Base64.DEFAULT);
            // Base64.DEFAULT wraps its output with line breaks, so newlines are stripped from both
            // sides before comparing.
            String t = Base64.encodeToString(buff, Base64.DEFAULT).replaceAll("[\n]", "");
            if (Hql2Str.replaceAll("[\n]", "").equals(t)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isRollbackDisabled(Context context) {
        try {
            // 查看缓存信息文件
            File file = new File(UniFixDataFiles.getUfDataDir(context), INFO_FILE_NAME);
            if (file.exists()) {
                String infoStr = UniFixDataFiles.readFileString(file.getAbsolutePath());
                if (!TextUtils.isEmpty(infoStr)) {
                    try {
                        JSONObject infoJson = new JSONObject(infoStr);
                        String preBaseApkPath = infoJson.optString("base_apk_path");
                        String nowBaseApkPath = UniFixDataFiles.getBaseApkPath(context);
                        LogUtil.d(TAG, "isDisableRALC -> pre baseApkPath: " + nowBaseApkPath);
                        // The cache is used only when the current path is non-empty and equal to
                        // the stored one; any other case falls through to read the asset.
                        if (!TextUtils.isEmpty(nowBaseApkPath) && nowBaseApkPath.equals(preBaseApkPath)) {
                            LogUtil.d(TAG, "isDisableRALC -> read from storage");
                            // 判断为启动期间文件没更新，使用上次结果
                            return infoJson.getBoolean(DISABLE_ROLLBACK_KEY);
                        }
                    } catch (Exception de) {
                        // 缓存解析失败则忽略，继续读取 assets
                    }
                }
            }

            long start = System.currentTimeMillis();
            try (InputStream inputStream = context.getAssets().open("channel_unifix_data", AssetManager.ACCESS_BUFFER)) {
                // The buffer is sized from available() and filled with a single read.
                byte[] buff = new byte[inputStream.available()];
                inputStream.read(buff);
                Charset charset = StandardCharsets.UTF_8;
                String rawAssetsStr = new String(buff, charset);
                try {
                    boolean isBase64 = isBase64Encoded(rawAssetsStr);
                    LogUtil.d(TAG, "isDisableRALC -> base64: " + isBase64);
                    if (isBase64) {
                        rawAssetsStr = new String(Base64.decode(rawAssetsStr, Base64.DEFAULT), charset);
                    }
                } catch (Exception ignored) {
                    // 解码失败时按原文处理
                }
                JSONObject assetsJson = new JSONObject(rawAssetsStr);
                // optString turns a number into text, so both 1 and "1" disable rollback, while
                // true or "true" become "true" and leave it enabled.
                boolean disableRollback = "1".equals(assetsJson.optString(DISABLE_KEY));
                LogUtil.d(TAG, "isDisableRALC -> disableRollback: " + disableRollback);
                // 写文件缓存下来，附带基准包路径用于校验
                JSONObject infoJson = new JSONObject();
                String baseApkPath = UniFixDataFiles.getBaseApkPath(context);
                LogUtil.d(TAG, "isDisableRALC -> baseApkPath: " + baseApkPath);
                // The current base path is stored so that the next call can check whether the
                // cached result still applies.
                infoJson.put("base_apk_path", baseApkPath);
                infoJson.put(DISABLE_ROLLBACK_KEY, disableRollback);
                // A failed write is only logged; the result is still returned and the asset will
                // be read again on the next call.
                boolean write = UniFixDataFiles.writeFileString(file.getAbsolutePath(), infoJson.toString());
                LogUtil.d(TAG, "isDisableRALC -> write: " + write);
                return disableRollback;
            } catch (Exception ex) {
                // Reached when the asset is missing or its JSON is malformed; nothing is cached,
                // so later calls retry the asset.
                if (LogUtil.isDebug) {
                    ex.printStackTrace();
                }
                LogUtil.e(TAG, "isDisableRALC -> e: " + ex);
                if (LogUtil.isDebug) {
                    LogUtil.d(TAG, "isDisableRALC -> time cost: " + (System.currentTimeMillis() - start));
                }
                return false;
            }
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            // Outer failures, such as resolving the data directory or reading the cache file, are
            // reported through ExceptionLogger and give false.
            ExceptionLogger.logException("isDisableRALC -> e: " ,e,TAG);

        }
        return false;
    }

    //兜底接口，isRollbackDisabled异常Crash
    public static void checkRollbackDisabledSafely(Context context) {
        // The result is discarded here, so the call only has the side effect of writing the cache
        // file; catching Throwable also covers Errors.
        try {
            isRollbackDisabled(context);
        } catch (Throwable ex) {
        }
    }

}
