/*
 * Helpers for the fallback download UI. formatSize turns a byte count into a short label, and the
 * two browser helpers send a VIEW intent for a download URL. openBrowserDownload also records in
 * ShareFunc properties that a browser download is pending, together with its scene, action, resume
 * flag and dialog content. openBrowserDownloadWithoutResumeMarker leaves those properties
 * untouched.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.unifix.Share.ShareFunc;

import java.util.Locale;

/**
 * 回退工具类
 *
 * <ol>
 *   <li>把字节数格式化为 GB / MB / KB / B 字符串。</li>
 *   <li>调用系统浏览器打开一个下载 URL。</li>
 * </ol>
 */
public class FallbackUtils {

    public static final String TAG = "FallbackUtils";

    /**
     * 格式化字节数为易读字符串（MB / GB / KB / B）
     *
     * @param size 字节数
     */
    public static String formatSize(long size) {
        UniSdkUtils.d(TAG, "byteToMB -> size: " + size);

        // Thresholds are checked from largest to smallest. 1024 * 1024 * 1024 = 1073741824 still
        // fits in an int. For example, 1610612736 bytes gives "1.5 GB".
        if (size >= 1024 * 1024 * 1024) {
            float sizeMB = (float) size / 1024 / 1024 / 1024;
            return String.format(Locale.US, "%.1f GB", sizeMB);
        } else if (size >= 1024 * 1024) {
            float sizeMB = (float) size / 1024 / 1024;
            // Above 100 the decimal is dropped: 157286400 bytes is 150.0 MB and prints "150 MB",
            // while 52428800 bytes prints "50.0 MB". No Locale is passed here, so the decimal
            // separator follows the device default.
            return String.format(sizeMB > 100.0F ? "%.0f MB" : "%.1f MB", sizeMB);
        } else if (size > 1024) {
            float sizeKB = (float) size / 1024;
            return String.format(sizeKB > 100.0F ? "%.0f KB" : "%.1f KB", sizeKB);
        } else {
            // Zero and negative sizes also land here; for example, 0 prints "0 B".
            return String.format(Locale.US, "%d B", size);
        }
    }

    /**
     * 打开浏览器下载
     *
     * <p>除了拉起系统浏览器，还会写一组 {@code fallback_browser_*} 标志。
     *
     * @param context  上下文
     * @param url      下载地址
     * @param scene    场景
     * @param action   用户的选择动作
     * @param canResume 是否支持断点续传
     * @param content  弹窗上展示的内容
     */
    public static void openBrowserDownload(Context context, String url, int scene, int action, boolean canResume, String content) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // Android requires NEW_TASK when an activity is started from a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            HookManager.startActivity(context, intent);
            // The flags are written only after the start call returns. If that call throws, the
            // catch below skips all five writes. A null content is stored as an empty string.
            ShareFunc.setPropInt("fallback_browser_pending", 1);
            ShareFunc.setPropInt("fallback_browser_scene", scene);
            ShareFunc.setPropInt("fallback_browser_action", action);
            ShareFunc.setPropInt("fallback_browser_can_resume", canResume ? 1 : 0);
            ShareFunc.setPropStr("fallback_browser_content", content != null ? content : "");
            UniFixLog.info(TAG, "openBrowserDownload: scene=" + scene + " action=" + action + " canResume=" + canResume + " url=" + url);
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("openBrowserDownload failed: "), TAG);
        }
    }

    /**
     * 打开浏览器下载（不写 fallback_browser_* 标志）
     *
     * <p>与 {@link #openBrowserDownload} 一样拉起浏览器，仅跳过了对 {@code fallback_browser_*} 标志的写入。
     *
     * @param context 上下文
     * @param url     下载地址
     */
    public static void openBrowserDownloadWithoutResumeMarker(Context context, String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            HookManager.startActivity(context, intent);
            UniFixLog.info(TAG, "openBrowserDownloadWithoutResumeMarker: url=" + url);
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("openBrowserDownloadWithoutResumeMarker failed: "), TAG);
        }
    }
}
