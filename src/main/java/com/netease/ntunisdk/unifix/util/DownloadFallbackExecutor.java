/*
 * Chooses and runs a fallback once downloads keep failing in the current update session. When the
 * session fail count reaches the configured threshold, tryFallbackDownload marks the fallback and
 * shows one of two dialogs: an in-app full-APK retry dialog when the strategy action is 2, or
 * otherwise a browser-download dialog. Each dialog's text is read on the calling thread, and the
 * dialog itself is built on the UI thread. The two handle methods act on the user's answer.
 * Confirm starts the chosen download and reports it. Cancel either resumes the game, by reporting,
 * notifying and finishing the activity, or hands off to FallbackLauncher. ensureNewApkAddress
 * fills the stored full-APK URL and version props from the saved config string before an in-app
 * download.
 */
package com.netease.ntunisdk.unifix.util;

import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.StringBuilders;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.FallbackReportData;
import com.netease.ntunisdk.unifix.model.FallbackStrategy;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;

/**
 * 下载回退执行器
 * 负责下载失败后的回退操作（浏览器下载 / 游戏内下载）
 */
public class DownloadFallbackExecutor {

    /**
     * Tag passed to every UniFixLog and ThrowableLogger call in this class.
     */
    public static final String LOG_TAG = "DownloadFallbackExecutor";
    
    /**
     * 检查是否需要回退下载
     * @param activity 父 Activity
     * @return true 表示已触发回退逻辑，false 表示未触发回退
     */
    public static boolean tryFallbackDownload(UniFixPatchActivity activity) {
        FallbackConfig config = FallbackConfig.getInstance();
        // With no strategy configured, the method returns false and the caller keeps its normal
        // failure path.
        if (!config.hasFallbackStrategy()) {
            return false;
        }
        
        FallbackStrategy strategy = config.getFallbackStrategy();
        UpdateSessionCounter counter = UpdateSessionCounter.getInstance();
        int failCount = counter.getDownloadFailCount();
        // Example: with a threshold of 3, a fail count of 2 returns false and a count of 3 goes
        // on. A threshold of 0 triggers even with no failures recorded.
        int threshold = strategy.getDownloadFailedThreshold();
        
        // 检查是否达到阈值
        if (failCount < threshold) {
            return false;  // 未达到阈值
        }
        
        UniFixLog.info(LOG_TAG, "threshold reached: count=" + failCount + " threshold=" + threshold);
        
        // 记录下载失败回退标记
        FallbackInAppDownloadMarker.markDownloading(activity, 1);
        
        // 根据 download_failed_action 执行不同回退策略
        if (strategy.getDownloadFailedAction() == 2) {
            // 走 in_app 回退
            showInAppDialog(activity);
        } else {
            // 走 browser_url 回退
            String fallbackUrl = config.getFallbackDownloadUrl();
            // The browser path needs both a non-empty URL and a configured fallback download. This
            // check runs after the marker call above, so a false return here still leaves that
            // marker written.
            if (TextUtils.isEmpty(fallbackUrl) || !config.hasFallbackDownload()) {
                UniFixLog.error(LOG_TAG, "fallback_download invalid, skip browser download");
                return false;
            }
            showBrowserDialog(activity, fallbackUrl);
        }
        
        // True only means a dialog was scheduled. It appears later on the UI thread, and the
        // user's choice arrives through its callback.
        return true;
    }
    
    /**
     * 显示浏览器下载对话框
     */
    public static void showBrowserDialog(final UniFixPatchActivity activity, final String browserUrl) {
        UniFixLog.info(LOG_TAG, "showBrowserDialog");

        // When the game can resume, cancelling resumes it and the button reads as a plain
        // cancel. Otherwise it reads as exit and cancelling goes through FallbackLauncher.
        final boolean canResume = FallbackPolicyExecutor.canResumeGame(true);
        // Every string is resolved before the UI-thread hop and captured by the lambda, so the
        // lambda only builds the dialog.
        String resTips = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
        String resMsg = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_browser_download", 1);
        String resConfirm = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_confirm", 1);
        String resCancel = canResume
                ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1)
                : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
        // The dialog must be created on the UI thread. runOnUiThread runs the lambda at once when
        // already on that thread, and otherwise posts it.
        activity.runOnUiThread(() -> {
            try {
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = resTips;
                builder.message = resMsg;
                builder.positiveText = resConfirm;
                builder.negativeText = resCancel;

                new AlertDialog2(activity, builder, new PatchConfirmCallback(activity, browserUrl, canResume, resMsg)).show();
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("showBrowserDialog Throwable error: "), LOG_TAG);
            }
        });
    }
    
    /**
     * 处理浏览器下载对话框结果
     * @param activity Activity 实例
     * @param browserUrl 浏览器下载URL
     * @param canResume 取消时是否可以恢复游戏
     * @param resMsg 提示信息
     * @param confirm 用户选择：true=确认（在浏览器中下载），false=取消/退出
     */
    public static void handleBrowserDialogResult(UniFixPatchActivity activity,
                                                 String browserUrl,
                                                 boolean canResume,
                                                 String resMsg,
                                                 boolean confirm) {
        if (confirm) {
            try {
                // 打开浏览器下载
                FallbackUtils.openBrowserDownload(activity, browserUrl, 1, 1, canResume, resMsg);
                // This call shares a try with the browser launch, so if opening the browser
                // throws, the executed report is skipped.
                FallbackReporter.reportExecuted(activity, 1, 1);
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("showBrowserDialog confirm error: "), LOG_TAG);
            }
        } else {
            try {
                // Order matters on the resume path: report the cancel, tell the policy executor
                // the update is finished, then close this activity.
                if (canResume) {
                    UniFixLog.info(LOG_TAG, "showBrowserDialog cancel -> resume game");
                    FallbackReporter.reportAndCancel(activity, 1, 1);
                    FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
                    activity.finish();
                } else {
                    // The trailing 1 matches the second argument of the browser path's report
                    // calls, where the in-app handler uses 2.
                    FallbackReportData reportData = new FallbackReportData(1, 1, 1);
                    FallbackLauncher.launch(activity, false, false, reportData);
                }
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("showBrowserDialog cancel error: "), LOG_TAG);
            }
        }
    }
    
    /**
     * 显示游戏内下载提示对话框
     */
    public static void showInAppDialog(final UniFixPatchActivity activity) {
        UniFixLog.info(LOG_TAG, "showInAppDialog");

        // This is captured now and passed to the callback, so the cancel behaviour matches the
        // label chosen just below.
        final boolean canResume = FallbackPolicyExecutor.canResumeGame(true);
        // A missing size prop falls back to 0, and that 0 is then formatted into the message.
        final long fullApkSize = ShareFunc.getPropLong("new_apk_size", 0L);

        String resInfoPrefix = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_inapp_prefix", 1);
        String resInfoSuffix = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_inapp_suffix", 1);
        String resTips = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);

        // The message is the prefix, the formatted full-APK size and the suffix, joined in that
        // order.
        final String msgStr = StringBuilders.newBuilder(resInfoPrefix).append(FallbackUtils.formatSize(fullApkSize)).append(resInfoSuffix).toString();

        String resConfirm = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_retry_download", 1);
        String resCancel = canResume
                ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1)
                : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);

        activity.runOnUiThread(() -> {
            try {
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = resTips;
                builder.message = msgStr;
                builder.positiveText = resConfirm;
                builder.negativeText = resCancel;

                // PatchDialogCallback gets the same canResume value that picked the cancel label.
                new AlertDialog2(activity, builder, new PatchDialogCallback(activity, canResume)).show();
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("showInAppDialog Throwable error: "), LOG_TAG);
            }
        });
    }
    
    /**
     * 确保 new_apk_address 已设置
     * 1. 若 new_apk_address 已存在，跳过解析
     * 2. 若 new_apk_address 为空，从 CONFIG_INFO_STR 解析并写入，同时写入版本信息
     */
    public static void ensureNewApkAddress() {
        // An address that is already stored wins, and the config is not parsed again, so the
        // version props also keep their current values.
        String existingAddress = ShareFunc.getPropStr("new_apk_address", "");
        if (!TextUtils.isEmpty(existingAddress)) {
            UniFixLog.info(LOG_TAG, "ensureNewApkAddress: already set, skip");
            return;
        }
        
        // 从启动配置中解析 new_apk_address
        String configStr = ShareFunc.getPropStr("config_info_str", "");
        // Each early return leaves every prop unchanged and only logs an error.
        if (TextUtils.isEmpty(configStr)) {
            UniFixLog.error(LOG_TAG, "ensureNewApkAddress: CONFIG_INFO_STR is empty");
            return;
        }
        
        // 解析 new_apk_address
        String apkAddress = VerifyInfoUtils.getStringAttribute("new_apk_address", configStr, "");
        if (TextUtils.isEmpty(apkAddress)) {
            UniFixLog.error(LOG_TAG, "ensureNewApkAddress: new_apk_address not found in config");
            return;
        }
        
        // 写入新版 apk 的 url
        ShareFunc.setPropStr("new_apk_address", apkAddress);
        
        // 同时写入版本信息
        int versionCode = VerifyInfoUtils.getIntAttribute(
            "new_apk_version_code", configStr, 0);
        String versionName = VerifyInfoUtils.getStringAttribute(
            "new_apk_version_name", configStr, "");
        ShareFunc.setPropInt("new_full_apk_version_code", versionCode);
        ShareFunc.setPropStr("new_full_apk_version_name", versionName);
        
        UniFixLog.info(LOG_TAG, "ensureNewApkAddress: written from CONFIG_INFO_STR, url=" + apkAddress 
                + " versionCode=" + versionCode + " versionName=" + versionName);
    }
    
    /**
     * 处理游戏内下载回退对话框结果
     */
    public static void handleInAppDialogResult(UniFixPatchActivity activity, boolean canResume, boolean confirm) {
        if (confirm) {
            try {
                // This runs first so that new_apk_address is stored, when it can be, before
                // downloadFullApk is called. Its failures only log, so the download call still
                // happens.
                ensureNewApkAddress();
                DownloadUtil uDpU = new DownloadUtil(activity);
                // Download progress goes to the static UniFixPatchActivity.updateStateListener,
                // not to a listener owned by this class.
                uDpU.downloadFullApk(UniFixPatchActivity.updateStateListener);
                // The report sits after the download call in the same try, so an exception while
                // starting the download skips it.
                FallbackReporter.reportExecuted(activity, 1, 2);
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("showInAppDialog confirm error: "), LOG_TAG);
            }
        } else {
            try {
                // The cancel branch mirrors handleBrowserDialogResult, except that it passes 2
                // where the browser path passes 1 to the report calls.
                if (canResume) {
                    UniFixLog.info(LOG_TAG, "showInAppDialog cancel -> resume game");
                    FallbackReporter.reportAndCancel(activity, 1, 2);
                    FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
                    activity.finish();
                } else {
                    // When the game cannot resume, cancelling goes through FallbackLauncher
                    // instead of finishing the activity here.
                    FallbackReportData reportData = new FallbackReportData(1, 1, 2);
                    FallbackLauncher.launch(activity, false, false, reportData);
                }
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("showInAppDialog cancel error: "), LOG_TAG);
            }
        }
    }
}
