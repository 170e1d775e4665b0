/*
 * Coordinates the UniFix fallback flow. showBrowserFallbackResumeDialog reads the persisted
 * browser-fallback keys and shows a confirm/cancel dialog. The click comes back through
 * FallbackDialogCallback to onBrowserFallbackResult. That method either reopens the browser
 * download or clears the persisted state, and then exits or resumes the game. canResumeGame
 * decides from persisted and config values whether an update may be skipped. The other methods
 * pass straight through to the dialog helper and to the download, merge and pre-update executors.
 * The static dialogShowing flag is shared by the show and result paths so that only one resume
 * dialog is open at a time.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.FallbackReportData;

import java.lang.ref.WeakReference;

/**
 * 兜底动作协调者：浏览器兜底续接弹窗、进度弹窗管理及各兜底执行器的入口。
 */
public class FallbackPolicyExecutor {

    private static final String TAG = "FallbackPolicyExecutor";

    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    /**
     * Set to true just before the resume dialog is built and reset at the start of
     * onBrowserFallbackResult. A second show call in between returns without doing anything.
     */
    public static volatile boolean dialogShowing = false;

    /**
     * 展示浏览器兜底续接弹窗。
     * 已在展示时直接跳过；无兜底配置时跳过。
     * 弹窗点击结果交由 {@link FallbackDialogCallback} 转发到 {@link #onBrowserFallbackResult}。
     */
    public static void showBrowserFallbackResumeDialog(Activity activity) {
        if (dialogShowing) {
            UniFixLog.info(TAG, "showBrowserFallbackResumeDialog: dialog already showing, skip");
            return;
        }
        FallbackConfig config = FallbackConfig.getInstance();
        if (!config.hasFallbackStrategy()) {
            UniFixLog.warn(TAG, "showBrowserFallbackResumeDialog: no fallback config, skip");
            return;
        }
        // The scene and action default to 1 when nothing is persisted. can_resume counts as true
        // only when it is exactly 1.
        int scene = ShareFunc.getPropInt("fallback_browser_scene", 1);
        int action = ShareFunc.getPropInt("fallback_browser_action", 1);
        boolean canResume = ShareFunc.getPropInt("fallback_browser_can_resume", 0) == 1;
        // A resumable flow gets a "cancel" button label and a non-resumable one gets "exit", which
        // matches the two branches of the cancel handler.
        String cancelText = canResume
                ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1)
                : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
        String tips = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
        String okText = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_confirm", 1);
        String content = ShareFunc.getPropStr("fallback_browser_content", "");
        UniFixLog.info(TAG, "showBrowserFallbackResumeDialog: scene=" + scene + " action=" + action
                + " canResume=" + canResume);
        // The flag is raised before the dialog exists. If building or showing the dialog throws,
        // it stays true, and later calls skip until a result resets it.
        dialogShowing = true;
        AlertDialog2.Builder builder = new AlertDialog2.Builder();
        builder.title = tips;
        builder.message = content;
        builder.positiveText = okText;
        builder.negativeText = cancelText;
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        new AlertDialog2(activity, builder,
                new FallbackDialogCallback(activityRef, config, scene, action, canResume, content)).show();
    }

    /**
     * 处理浏览器兜底续接弹窗的点击结果。
     * <ul>
     *   <li>确认：使用兜底下载地址打开浏览器下载。</li>
     *   <li>取消：清除浏览器兜底相关的持久化状态；不可恢复时退出应用，可恢复时上报并通知宿主更新结束。</li>
     * </ul>
     */
    public static void onBrowserFallbackResult(WeakReference activityRef,
                                               FallbackConfig config,
                                               int scene, int action, boolean canResume, String content,
                                               boolean confirmed) {
        // The flag is cleared first, so the dialog can be shown again even when the confirm branch
        // returns early below.
        dialogShowing = false;
        // The weakly held activity may already be gone. resolveClickHost is given whatever get()
        // returns, and the result is checked for null only on the confirm path.
        Activity currentActivity = UniFixBase.resolveClickHost((Activity) activityRef.get());
        // Confirm leaves the persisted fallback_browser_* keys in place. Only the cancel path
        // resets them.
        if (confirmed) {
            try {
                String browserUrl = config.getFallbackDownloadUrl();
                if (TextUtils.isEmpty(browserUrl)) {
                    UniFixLog.error(TAG, "showBrowserFallbackResumeDialog: fallbackUrl empty on resume, skip");
                    return;
                }
                if (currentActivity == null) {
                    UniFixLog.error(TAG, "showBrowserFallbackResumeDialog confirm: no live host, skip");
                    return;
                }
                FallbackUtils.openBrowserDownload(currentActivity, browserUrl, scene, action, canResume, content);
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("showBrowserFallbackResumeDialog confirm error: "), TAG);
            }
            return;
        }
        try {
            // All five browser-fallback keys are reset, so a later call has no pending state,
            // scene, action, resume flag or content left over.
            ShareFunc.setPropInt("fallback_browser_pending", 0);
            ShareFunc.setPropInt("fallback_browser_scene", 0);
            ShareFunc.setPropInt("fallback_browser_action", 0);
            ShareFunc.setPropInt("fallback_browser_can_resume", 0);
            ShareFunc.setPropStr("fallback_browser_content", "");
            // Not resumable: the app exits, and the report carries this scene and action.
            if (!canResume) {
                UniFixLog.info(TAG, "showBrowserFallbackResumeDialog: cancel -> exit app (forced, no tolerance)");
                FallbackLauncher.launch(currentActivity, false,
                        /* isSo= */ false, new FallbackReportData(scene, 1, action));
            } else {
                UniFixLog.info(TAG, "showBrowserFallbackResumeDialog: cancel -> resume game");
                // On a resumable cancel the choice is reported, the host is told the update has
                // finished, and only a UniFixPatchActivity host is closed. Any other host activity
                // stays open.
                FallbackReporter.reportAndCancel(currentActivity, scene, action);
                notifyResumeGameUpdateFinished();
                if (currentActivity instanceof UniFixPatchActivity) {
                    currentActivity.finish();
                }
            }
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("showBrowserFallbackResumeDialog cancel error: "), TAG);
        }
    }

    /**
     * Same as canResumeGame(true), with fault tolerance taken into account.
     */
    public static boolean canResumeGameDefault() {
        return canResumeGame(true);
    }

    /**
     * 判定条件：
     * <ul>
     *   <li><b>强制更新</b>：{@code is_overlay_update == 1 ? overlay_update_optional != 1 : forced_installation == 1}</li>
     *   <li><b>容错</b>：{@code latest_download_fault_tolerance}（Share 优先，无则读 config 的 fault_tolerance）</li>
     *   <li>{@link UniFixPatchActivity#unforcedUpdate} == 1</li>
     * </ul>
     *
     * @return 非强制更新、（考虑容错时）容错为 1 或 unforcedUpdate == 1 时返回 true
     */
    public static boolean canResumeGame(boolean considerTolerance) {
        String configInfo = ShareFunc.getPropStr("config_info_str", "");
        boolean forced;
        // Example: is_overlay_update=1 with overlay_update_optional=0 counts as forced, and with 1
        // it is optional. Without the overlay flag, only forced_installation=1 in the stored
        // config counts as forced.
        if (ShareFunc.getPropInt("is_overlay_update", 0) == 1) {
            // overlay 更新时 overlay_update_optional == 1 表示可选更新
            forced = ShareFunc.getPropInt("overlay_update_optional", 0) != 1;
        } else {
            forced = VerifyInfoUtils.getIntAttribute(
                    "forced_installation", configInfo, 0) == 1;
        }
        // When tolerance is ignored this is 0 and the config value is never read. Otherwise a
        // missing persisted value (-1) falls back to the config's fault_tolerance, which defaults
        // to 0.
        int faultTolerance = considerTolerance ? ShareFunc.getPropInt(
                "latest_download_fault_tolerance", -1) : 0;
        if (faultTolerance == -1) {
            faultTolerance = VerifyInfoUtils.getIntAttribute(
                    "fault_tolerance", configInfo, 0);
        }
        boolean unforcedUpdate = UniFixPatchActivity.unforcedUpdate == 1;
        // Example: forced, tolerance 1, unforcedUpdate 0 gives true with considerTolerance and
        // false without it. A non-forced update always gives true.
        return !forced || (considerTolerance && faultTolerance == 1) || unforcedUpdate;
    }

    /**
     * 关闭进度弹窗。
     */
    public static void dismissFallbackDialog(Activity activity) {
        FallbackDialogHelper.dismiss(activity);
    }

    /**
     * 更新进度弹窗。
     *
     * @param activity       承接弹窗的 Activity
     * @param faultTolerance 容错开关
     */
    public static void updateFallbackDialog(Activity activity, boolean faultTolerance) {
        FallbackDialogHelper.update(activity, faultTolerance);
    }

    /**
     * 委派给 {@link DownloadFallbackExecutor} 执行。
     */
    public static boolean isActivityReady(UniFixPatchActivity activity) {
        // Returns whatever DownloadFallbackExecutor.tryFallbackDownload returns for this activity.
        return DownloadFallbackExecutor.tryFallbackDownload(activity);
    }

    /**
     * 委派给 {@link MergeFallbackExecutor} 执行。
     */
    public static boolean isPatchActivityAlive(UniFixPatchActivity activity) {
        // Returns whatever MergeFallbackExecutor.tryFallback returns for this activity.
        return MergeFallbackExecutor.tryFallback(activity);
    }

    /**
     * 委派给 {@link PreUpdateFallbackExecutor} 执行浏览器兜底。
     *
     * @param activity  承接执行的 Activity
     */
    public static void openFallbackPage(Activity activity, int failCount) {
        PreUpdateFallbackExecutor.executePreUpdateBrowserFallback(activity, failCount);
    }

    public static void notifyResumeGameUpdateFinished() {
        try {
            // The query flag is reset before the listener is called, so it is cleared even when no
            // listener is registered.
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            UniFixUpdateStateListener listener = UniFixPatchActivity.updateStateListener;
            if (listener != null) {
                listener.onUniFixUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, null);
            } else {
                UniFixLog.error(TAG, "notifyResumeGameUpdateFinished: uniFixUpdateStateListener null");
            }
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("notifyResumeGameUpdateFinished error: "), TAG);
        }
    }

}
