/*
 * Routes a pending update to one of two delivery paths based on policy properties read through
 * ShareFunc. Forced installation, immediate download, or a background policy with its network
 * prompt flag set all go to the browser fallback. A background policy without that flag starts an
 * in-app diff download instead. handle is the entry point, dispatchBrowserFallback and
 * doInAppBackgroundDownload are its two branches, and executeScene is the body run through
 * runOnUi. The early-exit branches reset IS_EXECUTE_QUERY_UPDATE to 0 and then, if a callback
 * exists, end the round through finishUpdate with UPDATE_FINISHED.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;

import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.util.DownloadUtil;
import com.netease.ntunisdk.unifix.util.FallbackPolicyExecutor;
import com.netease.ntunisdk.unifix.util.PreUpdateFallbackExecutor;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixLog;

/**
 * 浏览器 fallback 调度器：按强制 / 立即 / 后台下载策略，分流到浏览器 fallback 或应用内后台下载。
 */
public final class BrowserFallbackHandler {

    public static final String logTag = "BrowserFallbackHandler";

    /**
     * 调用方实现的 UI / 组件回调。
     */
    public interface BrowserFallbackCallback {
        /** 把 Runnable 调度到 UI 线程执行。 */
        void runOnUi(Runnable r);

        /** 取当前 Activity。 */
        Activity getActivity();

        /** 结束本轮更新流程并回调状态。 */
        void finishUpdate(int state, String detail);
    }

    /**
     * 按缓存的场景执行浏览器 fallback；有回调时经 {@code runOnUi} 调度执行。
     */
    public static void dispatchBrowserFallback(Activity activity, BrowserFallbackCallback callback) {
        // The scene comes from UniFixUpdateManager's cache, and any value of 0 or below counts as
        // absent.
        int scene = UniFixUpdateManager.getInstance().getFallbackScene();
        if (scene <= 0) {
            // 没有缓存场景时按 SCENE_DOWNLOAD_FAIL 处理
            UniFixLog.warn(logTag, "dispatchBrowserFallback: no cached scene, fallback to SCENE_DOWNLOAD_FAIL");
            scene = 1;
        }
        UniFixLog.info(logTag, "dispatchBrowserFallback: scene=" + scene);

        // When the game can resume, the fallback runs on the calling thread even if a callback is
        // given. It also skips the catch in executeScene, so any failure propagates to the caller.
        if (FallbackPolicyExecutor.canResumeGame(false)) {
            // 直接执行 fallback，不经 runOnUi 调度
            PreUpdateFallbackExecutor.executePreUpdateBrowserFallback(activity, scene);
            return;
        }

        // Without a callback there is neither a UI-thread hook nor a way to end the round, so the
        // fallback runs on the calling thread and its failures reach the caller.
        if (callback == null) {
            // callback 为空时直接执行 fallback
            UniFixLog.warn(logTag, "dispatchBrowserFallback: uiCallback is null, execute directly");
            PreUpdateFallbackExecutor.executePreUpdateBrowserFallback(activity, scene);
            return;
        }

        // The lambda needs an effectively final copy because scene may have been reassigned above.
        final int finalScene = scene;
        // Only this path goes through executeScene, so only here is a thrown error caught, the
        // query flag reset and the round ended with the error text.
        callback.runOnUi(() -> executeScene(callback, finalScene));
    }

    /**
     * 按 scene 执行浏览器 fallback。
     */
    public static void executeScene(BrowserFallbackCallback callback, int finalScene) {
        // Reached from dispatchBrowserFallback only with a non-null callback; the Activity is
        // taken from the callback when the Runnable runs, not the one given to dispatch.
        try {
            PreUpdateFallbackExecutor.executePreUpdateBrowserFallback(callback.getActivity(), finalScene);
        } catch (Throwable e) {
            // 执行失败：重置查询标记并结束本轮更新
            try {
                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                callback.finishUpdate(ShareCallbackCode.UPDATE_FINISHED, String.valueOf(e));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 后台下载模式：网络受限时上报 NOT_UPDATE 并结束本轮更新，否则发起应用内 diff 下载。
     */
    public static void doInAppBackgroundDownload(Activity activity,
                                                  UniFixUpdateStateListener updateStateListener,
                                                  BrowserFallbackCallback callback,
                                                  int netType) {
        // network_limitation 为 0 且 net_type 为 1 时不做应用内下载
        final boolean cellularBlocked = ShareFunc.getPropInt("network_limitation", 1) == 0
                && netType == 1;
        // Example: network_limitation 0 with netType 1 blocks the download; network_limitation
        // left at its default of 1, or netType 0, lets it go ahead.
        if (cellularBlocked) {
            UniFixLog.info(logTag, "doInAppBackgroundDownload: cellular blocked, report NOT_UPDATE");
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            // finishUpdate is called before either report is sent, so the caller sees the round
            // end even if reporting then fails.
            if (callback != null) {
                callback.finishUpdate(ShareCallbackCode.UPDATE_FINISHED, null);
            }
            // 上报服务器 action=9；版本号取 new_apk_version_code，缺省时回退 new_full_apk_version_code
            int reportVersion = ShareFunc.getPropInt(
                    "new_apk_version_code",
                    ShareFunc.getPropInt("new_full_apk_version_code", 0));
            try {
                String url = ShareFunc.getPropStr("post_url_path", "");
                // Wrapped in try so a failed report is only logged and the SO report below still
                // runs.
                PostRequestHelper.getInstance().sendPostRequest(
                        activity, url,
                        9,
                        reportVersion, 1);
            } catch (Throwable e) {
                UniFixErrorLogger.logError("doInAppBackgroundDownload: report NOT_UPDATE failed -> ", e, logTag);
            }
            // SO 修复时同时上报 SO 的 NOT_UPDATE（action=8）
            if (ShareFunc.getPropInt("is_so_fix_flag", -1) == 1) {
                try {
                    // Sent only when is_so_fix_flag is 1; a missing flag reads as -1 and skips it.
                    SoFixUtils.reportSoStatusAsync(
                            activity,
                            8,
                            ShareFunc.getPropInt("current_so_version", 0),
                            ShareFunc.getPropInt("new_so_version_code", 0),
                            -1, -1, 1);
                } catch (Throwable e) {
                    UniFixErrorLogger.logError("doInAppBackgroundDownload: so report NOT_UPDATE failed -> ", e, logTag);
                }
            }
            return;
        }

        UniFixLog.info(logTag, "doInAppBackgroundDownload: start in-app background download");
        try {
            // A new DownloadUtil is built per call and handed updateStateListener; callback is
            // used in this branch only if starting the download throws.
            DownloadUtil downloadUtil = new DownloadUtil(activity);
            downloadUtil.downloadDiff(updateStateListener);
        } catch (Throwable e) {
            // 下载发起失败：重置查询标记并结束本轮更新
            UniFixLog.error(logTag, "doInAppBackgroundDownload: downloadDiff failed -> " + e);
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            if (callback != null) {
                callback.finishUpdate(ShareCallbackCode.UPDATE_FINISHED, String.valueOf(e));
            }
        }
    }

    /**
     * 策略分流：强制安装或立即下载走浏览器 fallback；其余情况按网络提示配置决定走浏览器 fallback
     * 还是应用内后台下载。
     */
    public static void handle(Activity activity,
                              UniFixUpdateStateListener updateStateListener,
                              BrowserFallbackCallback callback) {
        // A null Activity ends the round at once with no detail text, because both branches below
        // need it.
        if (activity == null) {
            UniFixLog.error(logTag, "handle: activity is null, abort");
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            if (callback != null) {
                callback.finishUpdate(ShareCallbackCode.UPDATE_FINISHED, null);
            }
            return;
        }

        int forcedInstallation = ShareFunc.getPropInt("forced_installation", 0);
        int behaviorType = getDownloadBehavior();
        final int netType = ShareFunc.getPropInt("net_type", 1);
        int promptNetwork = ShareFunc.getPropInt("prompt_network", 0);
        int forcedWifi = ShareFunc.getPropInt("forced_wifi", 0);
        int unforcedWifi = ShareFunc.getPropInt("unforced_wifi", 0);

        // The three flags cover every case only when forced_installation is 0 or 1; any other
        // value leaves all three false and falls through to the prompt check below.
        final boolean isForce = forcedInstallation == 1;
        final boolean isBackground = forcedInstallation == 0 && behaviorType != 0;
        final boolean isImmediate = forcedInstallation == 0 && behaviorType == 0;

        UniFixLog.info(logTag, "handle -> forced=" + isForce + ", immediate=" + isImmediate
                + ", background=" + isBackground + ", netType=" + netType
                + ", forcedWifi=" + forcedWifi + ", unforcedWifi=" + unforcedWifi
                + ", promptNetwork=" + promptNetwork);

        if (isImmediate || isForce) {
            dispatchBrowserFallback(activity, callback);
            return;
        }

        // net_type 为 0 时看 unforced_wifi，否则看 prompt_network
        boolean hasPrompt = (netType == 0) ? unforcedWifi == 1 : promptNetwork == 1;
        UniFixLog.info(logTag, "handle -> background hasPrompt=" + hasPrompt);
        // Example: netType 0 with unforced_wifi 1 goes to the browser; netType 1 with
        // prompt_network 0 goes on to the in-app download, where network_limitation can still stop
        // it.
        if (hasPrompt) {
            dispatchBrowserFallback(activity, callback);
            return;
        }
        doInAppBackgroundDownload(activity, updateStateListener, callback, netType);
    }

    /**
     * 下载行为：SO 修复时读 so_download_behavior，否则读 download_behavior。
     */
    public static int getDownloadBehavior() {
        // is_so_fix_flag defaults to 0 here but to -1 in doInAppBackgroundDownload; both read only
        // 1 as set. A missing behavior property reads as 0, which handle treats as immediate.
        if (ShareFunc.getPropInt("is_so_fix_flag", 0) == 1) {
            return ShareFunc.getPropInt("so_download_behavior", 0);
        }
        return ShareFunc.getPropInt("download_behavior", 0);
    }

}
