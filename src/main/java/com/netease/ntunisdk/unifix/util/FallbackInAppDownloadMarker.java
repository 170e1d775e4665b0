/*
 * Keeps a small JSON marker file in the private "uf_data" directory. The marker records the new
 * APK's MD5 and a failure scene while an in-app download is running. markDownloading writes the
 * marker, and clear deletes it and resets the in-memory scene. checkDownloadingMarker compares the
 * stored MD5 against the config's MD5, or the persisted one, and may clear a stale marker.
 * getScene reads the scene through the cachedScene field shared by all of these methods. Scenes
 * are kept as the tag strings in the file and as 1 or 2 in memory.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import java.io.File;

import org.json.JSONObject;

/**
 * 标记“接口已返回新包 MD5 但尚未下载完成”的进行中下载状态。
 * <p>
 * 标记文件中保存 new_apk_md5 与 scene。标记中的 new_apk_md5 与配置（或 {@link ShareFunc} 中持久化的 new_apk_md5）
 * 一致时，视为当前新包正在下载。
 */
public class FallbackInAppDownloadMarker {

    public static final String FALLBACK_TAG = "FallbackInAppDownloadMarker";
    public static final String KEY_SCENE = "scene";
    public static final String SCENE_TAG_DOWNLOAD_FAIL = "SCENE_DOWNLOAD_FAIL";
    public static final String SCENE_TAG_PATCH_FAIL = "SCENE_PATCH_FAIL";

    /** 内存缓存 scene，避免重复读文件。markDownloading 写文件同时更新；clear 清空。 */
    public static volatile int cachedScene = 0;

    /**
     * A marker is written only when a new APK MD5 is already persisted. Otherwise nothing is
     * recorded, and the cached scene stays as it was.
     */
    public static void markDownloading(Context context, int scene) {
        if (context == null) {
            return;
        }
        try {
            String newApkMd5 = ShareFunc.getPropStr("new_apk_md5", "");
            if (TextUtils.isEmpty(newApkMd5)) {
                UniFixLog.warn(FALLBACK_TAG, "markDownloading: NEW_APK_MD5 empty, skip");
                return;
            }
            // Any scene other than 1 or 2 is stored as 1 (download failure), so the file and the
            // cache only ever hold valid scenes.
            if (!isValidScene(scene)) {
                scene = 1;
            }
            // The cache is set before the file write. If the write then throws, the cache still
            // holds the new scene while the file is unchanged.
            cachedScene = scene;
            JSONObject json = new JSONObject();
            json.put("new_apk_md5", newApkMd5);
            // The scene is stored as its tag string, not as the number. parseScene accepts both
            // forms when reading it back.
            json.put(KEY_SCENE, sceneToTag(scene));
            File file = new File(context.getDir("uf_data", Context.MODE_PRIVATE), "fallback_inapp_download.info");
            UniFixDataFiles.writeFileString(file.getAbsolutePath(), json.toString());
            UniFixLog.info(FALLBACK_TAG, "markDownloading: newApkMd5=" + newApkMd5 + ", scene=" + sceneToTag(scene));
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("markDownloading error: "), FALLBACK_TAG);
        }
    }

    public static void clear(Context context) {
        // The cache is reset before the null check, so even clear(null) makes getScene fall back
        // to the file or the default.
        cachedScene = 0;
        if (context == null) {
            return;
        }
        File file = new File(context.getDir("uf_data", Context.MODE_PRIVATE), "fallback_inapp_download.info");
        // If the delete fails, the method returns before the success log and the marker stays on
        // disk. Later checks may still see it.
        if (file.exists() && !file.delete()) {
            UniFixLog.warn(FALLBACK_TAG, "clear: delete marker failed, path=" + file.getAbsolutePath());
            return;
        }
        UniFixLog.info(FALLBACK_TAG, "clear: marker cleared");
    }

    /**
     * 判断当前配置是否命中“内置应用内下载中”标记。
     * 若标记存在但与当前配置 MD5 不一致，会调用 {@link #clear} 清除标记并返回 false。
     *
     * @param jsonread 当前待判定脚本的 config_info_str
     */
    public static boolean isDownloading(Context context, String jsonread) {
        return checkDownloadingMarker(context, jsonread, true);
    }

    /**
     * “不清除版”的标记查询，语义与 {@link #isDownloading} 一致，但<b>不会</b>在 md5 不匹配时清除标记。
     */
    public static boolean isDownloadingQuiet(Context context, String jsonread) {
        return checkDownloadingMarker(context, jsonread, false);
    }

    /**
     * 读取并校验"内置应用内下载中"标记。
     *
     * @param clearOnMismatch 标记存在但 md5 不匹配时是否清除标记
     * @return 标记存在且 md5 匹配 → true；其余情况 → false
     */
    public static boolean checkDownloadingMarker(Context context, String jsonread, boolean clearOnMismatch) {
        // A missing file, empty content or any parse error gives false and leaves the marker
        // alone. Only a readable marker whose MD5 differs can be cleared.
        if (context == null) {
            return false;
        }
        try {
            File file = new File(context.getDir("uf_data", Context.MODE_PRIVATE), "fallback_inapp_download.info");
            if (!file.exists()) {
                return false;
            }
            String content = UniFixDataFiles.readFileString(file.getAbsolutePath());
            if (TextUtils.isEmpty(content)) {
                return false;
            }
            JSONObject json = new JSONObject(content);
            String markerMd5 = json.optString("new_apk_md5");
            // 优先从传入的配置中取 md5，取不到时回退到持久化值
            String configMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", jsonread, "");
            if (TextUtils.isEmpty(configMd5)) {
                configMd5 = ShareFunc.getPropStr("new_apk_md5", "");
            }
            // An empty stored MD5 never matches. For example, stored "" against config "" gives
            // false, as does stored "a1" against config "b2". Only an exact match gives true.
            boolean matched = !TextUtils.isEmpty(markerMd5) && markerMd5.equals(configMd5);
            if (!matched) {
                UniFixLog.info(FALLBACK_TAG, "isDownloadingForCurrentConfig: md5 mismatch"
                        + (clearOnMismatch ? ", clear marker" : "")
                        + ". saved=" + markerMd5 + " config=" + configMd5);
                if (clearOnMismatch) {
                    clear(context);
                }
            }
            return matched;
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("isDownloadingForCurrentConfig error: "), FALLBACK_TAG);
            return false;
        }
    }

    /**
     * 读取 scene：
     * <ul>
     *     <li>1（SCENE_DOWNLOAD_FAIL）：下载失败。</li>
     *     <li>2（SCENE_PATCH_FAIL）：合并失败。</li>
     * </ul>
     * 优先读 {@link #cachedScene} 内存缓存；无标记或非法时返回默认 SCENE_DOWNLOAD_FAIL（1）。
     */
    public static int getScene(Context context) {
        // The lookup goes cache, then file, then default 1. A valid scene read from the file is
        // cached, so later calls skip the file.
        if (isValidScene(cachedScene)) {
            return cachedScene;
        }
        if (context == null) {
            return 1;
        }
        try {
            File file = new File(context.getDir("uf_data", Context.MODE_PRIVATE), "fallback_inapp_download.info");
            if (!file.exists()) {
                return 1;
            }
            String content = UniFixDataFiles.readFileString(file.getAbsolutePath());
            if (TextUtils.isEmpty(content)) {
                return 1;
            }
            JSONObject json = new JSONObject(content);
            // A file scene that is not a known number or tag turns into 1 here, so the check below
            // only decides whether to cache it.
            int scene = parseScene(json.opt(KEY_SCENE));
            if (isValidScene(scene)) {
                cachedScene = scene;
                return scene;
            }
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("getScene error: "), FALLBACK_TAG);
        }
        return 1;
    }

    public static boolean isValidScene(int scene) {
        return scene == 1 || scene == 2;
    }

    /**
     * Only 2 maps to the patch-failure tag. Every other value, including invalid ones, maps to the
     * download-failure tag.
     */
    public static String sceneToTag(int scene) {
        if (scene == 2) {
            return SCENE_TAG_PATCH_FAIL;
        }
        return SCENE_TAG_DOWNLOAD_FAIL;
    }

    /**
     * Examples: 2 or "SCENE_PATCH_FAIL" gives 2, and 1 or "SCENE_DOWNLOAD_FAIL" gives 1. The
     * number 7, an unknown string, null or any other type all give 1.
     */
    public static int parseScene(Object value) {
        if (value instanceof Number) {
            int scene = ((Number) value).intValue();
            return isValidScene(scene) ? scene : 1;
        }
        if (value instanceof String) {
            String tag = (String) value;
            if (SCENE_TAG_PATCH_FAIL.equals(tag)) {
                return 2;
            }
            if (SCENE_TAG_DOWNLOAD_FAIL.equals(tag)) {
                return 1;
            }
        }
        return 1;
    }
}
