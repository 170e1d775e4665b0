package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import java.util.zip.ZipFile;

/**
 * Lite 包检测工具。
 * <p>
 * 用于检测当前安装的 APK 是否为 Lite 包，提供缓存和结果获取能力。
 * 检测逻辑：
 * <ol>
 *   <li>通过 ZipFile 检查 apk 归档条目中是否包含标记文件 assets/unifix/lite</li>
 * </ol>
 */
public class LitePackageDetector {

    public static final String LITE_LOG_TAG = "LitePackageDetector";

    /** apk 内固定标记文件路径 */
    public static final String LITE_ASSET_ENTRY = "assets/unifix/lite";

    /** Lite 包标记值 */
    public static final int FLAG_LITE = 1;

    /** 全量包标记值 */
    public static final int FLAG_FULL = 0;

    /** 静态缓存，-1 表示未检测 */
    public static volatile int cachedLiteFlag = -1;

    /**
     * 获取当前安装的 APK 是否为 Lite 包。
     * 结果会被缓存以避免重复打开 ZIP 文件。
     *
     * @param context Android 应用上下文
     * @return {@link #FLAG_LITE}（Lite）或 {@link #FLAG_FULL}（全量）
     */
    public static int getLiteFlag(Context context) {
        // The -1 check is not locked, so concurrent first calls may each open the apk and each
        // store its own result.
        if (cachedLiteFlag != -1) {
            return cachedLiteFlag;
        }

        boolean isLite = hasLiteAssetInApk(context);
        // Any failure in the scan yields FLAG_FULL, and that is cached for the life of the process
        // just like a real result.
        cachedLiteFlag = isLite ? FLAG_LITE : FLAG_FULL;

        UniFixLog.info(LITE_LOG_TAG, "lite package detection result: " + cachedLiteFlag);

        return cachedLiteFlag;
    }

    /**
     * 通过 ZipFile 检查 apk 归档条目中是否包含 Lite 包标记文件。
     *
     * @param context 应用上下文
     * @return apk 归档条目中是否存在 Lite 包标记文件
     */
    public static boolean hasLiteAssetInApk(Context context) {
        if (context == null) {
            return false;
        }

        String installApkPath = UniFixUtils.getInstallApkPath(context);
        if (installApkPath == null || installApkPath.isEmpty()) {
            UniFixLog.warn(LITE_LOG_TAG, "installApkPath is empty, treating as full package");
            return false;
        }

        ZipFile zipFile = null;
        try {
            // Only the archive's entry table is read, and the marker's contents are never opened.
            zipFile = new ZipFile(installApkPath);
            boolean exists = zipFile.getEntry(LITE_ASSET_ENTRY) != null;

            UniFixLog.debug(LITE_LOG_TAG,
                    "lite flag zip entry " + (exists ? "found" : "not found")
                            + " in " + installApkPath);

            return exists;
        } catch (Throwable error) {
            UniFixLog.error(LITE_LOG_TAG,
                    "isLiteAssetPresent error: " + error.getMessage());
            return false;
        } finally {
            // This runs on every path, including the early return, so the apk file handle is
            // always released once opened.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Throwable ignore) {
                /* safe to ignore */
            }
        }
    }
}
