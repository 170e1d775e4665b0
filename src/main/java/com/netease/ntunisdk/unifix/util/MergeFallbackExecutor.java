/*
 * Runs the fallback that follows repeated patch merge failures. tryFallback compares the session
 * merge-fail count with the configured threshold and, once it is reached, shows a browser-download
 * or an in-app-download dialog built on the UI thread. The dialogs' listeners call back into
 * onBrowserDialogResult or onInAppDialogResult, which start a download, resume the game or hand
 * over to FallbackLauncher, depending on the button and on whether resuming is allowed. The
 * canCancel value computed when a dialog is shown travels through its listener, so the button
 * label and the cancel branch agree.
 */
package com.netease.ntunisdk.unifix.util;

import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.StringBuilders;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.FallbackReportData;
import com.netease.ntunisdk.unifix.model.FallbackStrategy;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;

/**
 * Merge fallback 执行器
 */
public class MergeFallbackExecutor {

    public static final String TAG = "MergeFallbackExecutor";

    /**
     * 尝试执行 fallback 流程
     *
     * @param activity UniFixPatchActivity 引用
     * @return true 表示已启动 fallback 流程，调用方应 return;
     * false 表示未启动 fallback，调用方继续正常流程
     */
    public static boolean tryFallback(UniFixPatchActivity activity) {
        // Returns false, letting the caller continue normally, when there is no strategy, when the
        // count is below the threshold, or when the browser action lacks a usable URL. Example:
        // with threshold 3, two failures return false and three continue.
        FallbackConfig fallbackConfig = FallbackConfig.getInstance();
        if (!fallbackConfig.hasFallbackStrategy()) {
            return false;
        }

        FallbackStrategy strategy = fallbackConfig.getFallbackStrategy();
        UpdateSessionCounter counter = UpdateSessionCounter.getInstance();
        int count = counter.getMergeFailCount();

        if (count < strategy.getMergeFailedThreshold()) {
            return false;
        }

        UniFixLog.info(TAG, "threshold reached: count=" + count + " threshold=" + strategy.getMergeFailedThreshold());
        // The downloading mark is set as soon as the threshold is reached, before either dialog is
        // chosen.
        FallbackInAppDownloadMarker.markDownloading(activity, 2);

        // Action 1 selects the browser dialog, which needs both a non-empty URL and
        // hasFallbackDownload; every other action value goes to the in-app dialog.
        if (strategy.getMergeFailedAction() == 1) {
            String fallbackDownloadUrl = fallbackConfig.getFallbackDownloadUrl();
            if (TextUtils.isEmpty(fallbackDownloadUrl) || !fallbackConfig.hasFallbackDownload()) {
                UniFixLog.error(TAG, "fallback_download invalid, skip browser download");
                return false;
            }
            showBrowserDialog(activity, fallbackDownloadUrl);
            return true;
        }

        showInAppDialog(activity);
        return true;
    }

    /**
     * 展示应用内下载弹窗
     */
    public static void showInAppDialog(final UniFixPatchActivity activity) {
        UniFixLog.info(TAG, "showInAppDialog");

        // Strings are resolved on the calling thread and only the dialog is built inside
        // runOnUiThread. canCancel picks the negative label (cancel or exit) and is handed to the
        // listener, so the click handler follows the same choice.
        final boolean canCancel = FallbackPolicyExecutor.canResumeGame(true);
        long fullApkSize = ShareFunc.getPropLong("new_apk_size", 0L);
        String dialogInfoPrefix = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_info_merge_fail_inapp_prefix", 1);
        String dialogInfoSuffix = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_info_merge_fail_inapp_suffix", 1);
        String dialogTips = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_tips", 1);
        // The message is prefix + formatted new_apk_size + suffix; a missing size reads as 0 and
        // is still formatted.
        String dialogInfo = StringBuilders.newBuilder(dialogInfoPrefix)
                .append(FallbackUtils.formatSize(fullApkSize))
                .append(dialogInfoSuffix)
                .toString();
        String positiveText = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_positive_confirm", 1);
        String negativeText = canCancel
                ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1)
                : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);

        // A failure while building or showing the dialog is only logged: no dialog appears and
        // neither result handler runs.
        activity.runOnUiThread(() -> {
            try {
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = dialogTips;
                builder.message = dialogInfo;
                builder.positiveText = positiveText;
                builder.negativeText = negativeText;
                AlertDialog2 dialog = new AlertDialog2(activity, builder, new InAppDialogListener(activity, canCancel));
                dialog.show();
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showInAppDialog Throwable error: "), TAG);
            }
        });
    }

    /**
     * 展示跳转浏览器下载弹窗
     */
    public static void showBrowserDialog(final UniFixPatchActivity activity, final String fallbackDownloadUrl) {
        UniFixLog.info(TAG, "showBrowserDialog");

        // Built like the in-app dialog but without a size; dialogInfo is also passed to the
        // listener so the browser step gets the text that was shown.
        final boolean canCancel = FallbackPolicyExecutor.canResumeGame(true);
        String dialogTips = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_tips", 1);
        String dialogInfo = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_info_merge_fail_browser_download", 1);
        String positiveText = ResourceUtil.getStringSafe(activity,
                "unifix_alert_dialog_positive_confirm", 1);
        String negativeText = canCancel
                ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1)
                : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);

        activity.runOnUiThread(() -> {
            try {
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = dialogTips;
                builder.message = dialogInfo;
                builder.positiveText = positiveText;
                builder.negativeText = negativeText;
                AlertDialog2 dialog = new AlertDialog2(activity, builder,
                        new BrowserDialogListener(activity, fallbackDownloadUrl, canCancel, dialogInfo));
                dialog.show();
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showBrowserDialog Throwable error: "), TAG);
            }
        });
    }

    /**
     * 补写 new_apk_address 字段：从 CONFIG_INFO_STR 重新解析。
     */
    public static void ensureNewApkAddress() {
        // An address already stored wins over config_info_str. Only the address is checked; once
        // found, version code and name are written even when absent, as 0 and "".
        if (!TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_address", ""))) {
            // 已有值，无需补写
            UniFixLog.info(TAG, "ensureNewApkAddress: already set, skip");
            return;
        }
        String config = ShareFunc.getPropStr("config_info_str", "");
        if (TextUtils.isEmpty(config)) {
            UniFixLog.error(TAG, "ensureNewApkAddress: CONFIG_INFO_STR is empty");
            return;
        }
        String address = VerifyInfoUtils.getStringAttribute("new_apk_address", config, "");
        if (TextUtils.isEmpty(address)) {
            UniFixLog.error(TAG, "ensureNewApkAddress: new_apk_address not found in config");
            return;
        }
        ShareFunc.setPropStr("new_apk_address", address);
        int versionCode = VerifyInfoUtils.getIntAttribute("new_apk_version_code", config, 0);
        String versionName = VerifyInfoUtils.getStringAttribute("new_apk_version_name", config, "");
        ShareFunc.setPropInt("new_full_apk_version_code", versionCode);
        ShareFunc.setPropStr("new_full_apk_version_name", versionName);
        UniFixLog.info(TAG, "ensureNewApkAddress: written from CONFIG_INFO_STR, url="
                + address + " versionCode=" + versionCode + " versionName=" + versionName);
    }

    // ==================== 回调处理方法（供 Listener 直接调用） ====================

    public static void onInAppDialogResult(UniFixPatchActivity activity, boolean canCancel, boolean confirmed) {
        // new_apk_address is filled from the config before the download starts; the progress text
        // is updated, the full APK download runs with the shared static updateStateListener, and
        // the execution is reported.
        if (confirmed) {
            try {
                ensureNewApkAddress(); // 补写 new_apk_address
                String progressInfo = ResourceUtil.getStringSafe(activity,
                        "unifix_progress_bar_info_downloading", 1);
                activity.progressUtil.updateContent(progressInfo);

                DownloadUtil downloadUtil = new DownloadUtil(activity);
                downloadUtil.downloadFullApk(UniFixPatchActivity.updateStateListener);

                FallbackReporter.reportExecuted(activity, 2, 2);
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showInAppDialog confirm error: "), TAG);
            }
        } else if (canCancel) {
            try {
                UniFixLog.info(TAG, "showInAppDialog cancel -> resume game");
                FallbackReporter.reportAndCancel(activity, 2, 2);
                FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
                activity.finish();
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showInAppDialog cancel error: "), TAG);
            }
        } else {
            try {
                FallbackLauncher.launch(activity, false, false, new FallbackReportData(2, 1, 2));
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showInAppDialog cancel error: "), TAG);
            }
        }
    }

    public static void onBrowserDialogResult(UniFixPatchActivity activity, String fallbackDownloadUrl, boolean canCancel, String dialogInfo, boolean confirmed) {
        // Confirm passes the URL, canCancel and shown text to FallbackUtils.openBrowserDownload,
        // then reports; the cancel branches match the in-app handler with the browser report
        // codes.
        if (confirmed) {
            try {
                FallbackUtils.openBrowserDownload(activity, fallbackDownloadUrl,
                        2, 1,
                        canCancel, dialogInfo);

                FallbackReporter.reportExecuted(activity, 2, 1);
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showBrowserDialog confirm error: "), TAG);
            }
        } else if (canCancel) {
            try {
                UniFixLog.info(TAG, "showBrowserDialog cancel -> resume game");
                FallbackReporter.reportAndCancel(activity, 2, 1);
                FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
                activity.finish();
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showBrowserDialog cancel error: "), TAG);
            }
        } else {
            try {
                FallbackLauncher.launch(activity, false, false, new FallbackReportData(2, 1, 1));
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showBrowserDialog cancel error: "), TAG);
            }
        }
    }

}
