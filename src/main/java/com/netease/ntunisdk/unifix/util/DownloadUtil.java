/*
 * Downloads an update package, either a diff patch or a full APK, through the DownloadManager
 * library, and turns the library's callbacks into progress updates, result codes and follow-up
 * actions. downloadDiff and downloadFullApk build a JSON job from values kept in ShareFunc
 * properties, record startTime, choose currentCallback and submit the job. The matching callback
 * class posts each progress or finish event to the main Worker, maps bytes to a percentage and, on
 * the job-end record, calls onDiffDownloadFinish or onFullApkDownloadFinish. Those methods store
 * the result code, then either hand the file to UniFixHandlerThread for matching or show a retry
 * dialog. The same callback objects also carry so-library jobs set up by prepareJob, which share
 * fileMap, jobEndListener and errorCode.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.thread.Worker;
import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.UniFixHandlerThread;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackImpl;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigCache;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadUtil {

    public static final String TAG = "DownloadUtil";
    /**
     * Maps each downloaded file path of a so job to the entry that processFinish removes from or
     * adds back to SoFixUtils.pendingDirs. A non-null value puts both callback classes into so
     * mode. prepareJob sets it and the so job-end record clears it.
     */
    public HashMap<String, String> fileMap;
    /**
     * Callback of the last apk or diff download that was started. prepareJob returns it so so-job
     * events go through the same object, falling back to fullApkCallback when no download has
     * started yet.
     */
    public DownloadJobCallback currentCallback;
    /**
     * Receives onDownloadComplete once per so job, when the job-end record arrives.
     */
    public SoFixManager.SoDownloadCallback jobEndListener;
    /**
     * When true, so-mode progress also moves the activity's progress bar. When false, so-mode
     * progress only goes to StepProgressReporter.
     */
    public boolean soDownload;
    /**
     * First nonzero task code seen in the current so job: a later failure keeps the earlier code.
     * prepareJob and the job-end record reset it to 0.
     */
    public int errorCode;
    /**
     * Guards against stacking failure dialogs. It is set before a dialog or fallback is tried, and
     * only the two retry-dialog result methods clear it.
     */
    public boolean dialogShowing;
    public int progressStep;
    /**
     * Set when a diff or full APK job is submitted. The finish methods subtract it from the
     * current time to log the elapsed milliseconds.
     */
    public long startTime;
    /**
     * Keeps the first non-null listener given to downloadDiff or downloadFullApk. Later listeners
     * are ignored while one is set.
     */
    public UniFixUpdateStateListener stateListener;
    /**
     * Non-null only when the constructor's Context is a UniFixPatchActivity. Its presence decides
     * whether progress text is drawn and whether failure dialogs are shown, or the result goes
     * only to the listener.
     */
    public UniFixPatchActivity activity = null;
    /**
     * Held weakly so this helper does not keep the Context alive. Most uses check get() for null
     * first, and job submission is skipped once it is gone.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * Byte count of the last progress event that was allowed through the throttle. New events are
     * measured against it. downloadDiff resets it to 0 before submitting.
     */
    public long bytesDownloaded = 0L;
    /**
     * Minimum byte growth between two apk or diff progress updates, set to file size / 400 so a
     * file gives at most about 400 redraws. Example: a 40,000,000 byte file gives 100,000. It
     * stays at its last value, initially 0, when there is no activity.
     */
    public long progressThreshold = 0L;
    /**
     * Cleared when a so task fails and set back to true when the so job ends.
     */
    public boolean readyForNewTask = true;

    /**
     * Receives events for full APK jobs and is also the default for so jobs. It routes the job end
     * to onFullApkDownloadFinish.
     */
    public final DownloadJobCallback fullApkCallback = new FullApkCallback();

    /**
     * Receives events for diff jobs and routes the job end to onDiffDownloadFinish.
     */
    public final DownloadJobCallback diffCallback = new DiffCallback();

    /**
     * Download directory resolved once in the constructor from a live context. The no-activity
     * full APK success path builds the local APK path from it.
     */
    public String dirPath;

    /**
     * Initializes the download library before any job is submitted. It also records whether the
     * context is the patch activity and registers itself weakly with SoFixUtils.
     */
    public DownloadUtil(Context context) {
        contextRef = new WeakReference<>(context);

        DownloadManager.init(context);
        // A null context leaves both activity and dirPath null, so later paths treat this as
        // having no UI.
        if (contextRef != null && contextRef.get() != null) {
            if (contextRef.get() instanceof UniFixPatchActivity) {
                activity = (UniFixPatchActivity) contextRef.get();
            }

            dirPath = UniFixUtils.getDir(contextRef.get());
        }

        // Weak registration lets SoFixUtils reach this helper, for example to call prepareJob,
        // without keeping it alive.
        SoFixUtils.callbackRef = new WeakReference<>(this);
    }

    // 整包下载失败弹窗的按钮回调: retry 为 true 时重新下载整包
    public static void onFullApkRetryDialogResult(DownloadUtil downloadUtil, int faultTolerance, boolean retry) {
        // Clearing the guard first lets a later failure show its dialog again.
        downloadUtil.dialogShowing = false;
        if (retry) {
            String progressBarText = ResourceUtil.getStringSafe(downloadUtil.activity, "unifix_progress_bar_info_downloading", 1);
            downloadUtil.activity.progressBarText.setText(progressBarText);
            // stateListener is already set at this point, so passing it leaves the listener
            // unchanged.
            downloadUtil.downloadFullApk(downloadUtil.stateListener);
            return;
        }
        // The update counts as mandatory unless fault_tolerance or unforcedUpdate equals 1.
        // Declining a mandatory update exits the app. Declining an optional one closes the
        // activity, clears IS_EXECUTE_QUERY_UPDATE and reports UPDATE_FINISHED.
        if (faultTolerance != 1 && UniFixPatchActivity.unforcedUpdate != 1) {
            UniFixBase.getInstance().exitApp(downloadUtil.activity);
            return;
        }
        downloadUtil.activity.finish();
        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        downloadUtil.notifyUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, null);
    }

    // diff 下载失败弹窗的按钮回调: retry 为 true 时重新下载 diff
    public static void onDiffRetryDialogResult(DownloadUtil downloadUtil, int faultTolerance, boolean retry) {
        downloadUtil.dialogShowing = false;
        if (retry) {
            String progressBarText = ResourceUtil.getStringSafe(downloadUtil.activity, "unifix_progress_bar_info_downloading", 1);
            downloadUtil.activity.progressBarText.setText(progressBarText);
            // A null listener keeps the existing stateListener. downloadDiff may still switch to a
            // full APK download if new_apk_address has been set in the meantime.
            downloadUtil.downloadDiff(null);
            return;
        }
        // Same rule as the full APK dialog: exit for a mandatory update, otherwise close, clear
        // the query flag and report UPDATE_FINISHED.
        if (faultTolerance != 1 && UniFixPatchActivity.unforcedUpdate != 1) {
            UniFixBase.getInstance().exitApp(downloadUtil.activity);
            return;
        }
        downloadUtil.activity.finish();
        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        downloadUtil.notifyUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, null);
    }

    /**
     * Returns <download dir>/<diff_name>, the same path downloadDiff writes to. Any Throwable
     * makes it return an empty string.
     */
    public static String getDiffApkDownloadPath(Context context) {
        try {
            String diffDirPath = UniFixUtils.getDir(context);
            String diffApkFileName = ShareFunc.getPropStr("diff_name");
            String diffApkFileUrl = ShareFunc.getPropStr("diff_address", "");

            // When no name is stored but a URL is, the name becomes the last segment of the URL
            // path, and it is cached in diff_name. Example: a URL whose path is /a/b/patch.bin
            // gives patch.bin. On Android File.separatorChar is '/', which matches URL paths.
            if (TextUtils.isEmpty(diffApkFileName) && !TextUtils.isEmpty(diffApkFileUrl)) {
                try {
                    URL url = new URL(diffApkFileUrl);
                    diffApkFileName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                    ShareFunc.setPropStr("diff_name", diffApkFileName);
                } catch (Exception e) {
                    UniFixLog.error(TAG, "getDiffApkDownloadPath: " + e.getMessage());
                }
            }

            return diffDirPath + File.separator + diffApkFileName;
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Returns <new APK dir>/<new_apk_name>, the path downloadFullApk uses when new_apk_address is
     * set. There is no URL fallback for an empty name, and any Throwable gives an empty string.
     */
    public static String getNewApkDownloadPath(Context context) {
        try {
            String newApkFileName = ShareFunc.getPropStr("new_apk_name", "");

            return UniFixUtils.getNewApkDir(context) + File.separator + newApkFileName;
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Returns <download dir>/<hash hex of apk_md5>/<apk_name>, matching the default file path
     * built in downloadFullApk. A missing name is derived from apk_download_address and cached. A
     * malformed or empty URL is logged and leaves the name empty.
     */
    public static String getLatestApkDownloadPath(Context context) {
        try {
            String latestApkDirPath = UniFixUtils.getDir(context);
            String apkMd5 = ShareFunc.getPropStr("apk_md5", "");
            String apkFileName = ShareFunc.getPropStr("apk_name", "");
            String apkFileUrl = ShareFunc.getPropStr("apk_download_address", "");

            if (TextUtils.isEmpty(apkFileName)) {
                try {
                    URL url = new URL(apkFileUrl);
                    apkFileName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                    ShareFunc.setPropStr("apk_name", apkFileName);
                } catch (Exception e) {
                    UniFixLog.error(TAG, "getLatestApkDownloadPath: " + e.getMessage());
                }
            }

            return latestApkDirPath + File.separator + UniFixUtils.getHashHex(apkMd5) + File.separator +
                    apkFileName;
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * A non-empty new_apk_address takes priority over a diff. Returns true only when it started
     * downloadFullApk, so the caller can skip the diff.
     */
    public final boolean tryStartFullApkDownload(UniFixUpdateStateListener listener) {
        boolean result = false;
        String fullApkAddress = ShareFunc.getPropStr("new_apk_address", "");
        if (!"".equals(fullApkAddress)) {
            downloadFullApk(listener);
            result = true;
        }
        return result;
    }

    /**
     * Also carries intermediate statuses such as UPDATING_APK, not only the final result. It does
     * nothing when no listener has been set.
     */
    public final void notifyUpdateFinish(int statusCode, String info) {
        if (this.stateListener != null) {
            this.stateListener.onUniFixUpdateFinish(statusCode, info);
        }
    }

    public void downloadDiff(UniFixUpdateStateListener listener) {
        // When a full APK is offered, the diff is skipped entirely and the listener is passed on
        // to downloadFullApk.
        if (tryStartFullApkDownload(listener)) {
            return;
        }
        // Reports 0% for the apk download step before any work. The finish methods later report
        // 100 or -1.
        StepProgressReporter.dispatchProgress("apk", "download", 0, null, true);
        if (this.stateListener == null && listener != null) {
            this.stateListener = listener;
        }

        notifyUpdateFinish(ShareCallbackCode.UPDATING_APK, null);

        // Sends report 5 with the new version code before the download. The failure path sends
        // reports 4 and 7.
        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 5, ShareFunc.getPropInt("new_apk_version_code", 0));
        TimeStatistics.markDownloadStart(ShareFunc.getPropInt("new_apk_version_code", 0), ShareFunc.getPropStr("new_apk_version_name"), false);

        try {
            // 准备整体 json
            JSONObject rootJson = new JSONObject();
            rootJson.putOpt("methodId", "download");
            rootJson.putOpt("projectid", "unifix");
            // network_limitation 0 makes the job wifi-only. Its default 1 and any other value
            // allow any network.
            rootJson.putOpt("wifionly", ShareFunc.getPropInt("network_limitation", 1) == 0 ? "true" : "false");
            rootJson.putOpt("logopen", UniFixLog.enabled ? "true" : "false");
            rootJson.putOpt("oversea", EbChecker.ebEnabled ? "2" : "0");
            rootJson.putOpt("downloadid", getDownloadId());
            String netLimit;
            int threadNum;
            int netType = NetworkCallbackImpl.netType;
            UniFixLog.info(TAG, "netType : " + netType);
            // netType 1 selects the download_net_limit and download_thread_num keys. Every other
            // value selects the _wifi keys, whose net limit defaults to "0".
            if (netType == 1) {
                netLimit = ShareFunc.getPropStr("download_net_limit", "1572864");
                threadNum = ShareFunc.getPropInt("download_thread_num", 1);
            } else {
                netLimit = ShareFunc.getPropStr("download_net_limit_wifi", "0");
                threadNum = ShareFunc.getPropInt("download_thread_num_wifi", 1);
            }
            // threadnum is written as a string here, while downloadFullApk writes it as an int.
            rootJson.putOpt("threadnum", String.valueOf(threadNum));

            rootJson.putOpt("netlimit", netLimit);
            // The same limit is also pushed to the library through a separate downloadsetoptions
            // call before the job is submitted.
            limitDownloadSpeed(netLimit);

            rootJson.putOpt("client", "unifix");

            JSONObject headerObject = new JSONObject();
            headerObject.putOpt("User-Agent", "okhttp/3.12.13");

            rootJson.putOpt("http_header", headerObject);
            rootJson.putOpt("type", "patch");
            rootJson.putOpt("pcdn", ShareFunc.getPropInt("with_pcdn", 0));

            // 准备文件列表 json 数组
            JSONArray downloadFileJSONArray = new JSONArray();
            // 创建 文件 json
            JSONObject fileJsonObject = new JSONObject();
            String diffAddress = ShareFunc.getPropStr("diff_address", "");
            fileJsonObject.putOpt("targeturl", diffAddress);
            // hash holds the fixed text NotMD5, while the real checksum goes into the md5 field
            // below.
            fileJsonObject.putOpt("hash", "NotMD5");

            // 获取下载 diff 文件保存路径
            String downloadDir = UniFixUtils.getDir(contextRef.get());
            String diffApkFileName = ShareFunc.getPropStr("diff_name");
            // Same derivation as getDiffApkDownloadPath, so the saved file lands where that helper
            // later looks for it.
            if (TextUtils.isEmpty(diffApkFileName) && !TextUtils.isEmpty(diffAddress)) {
                try {
                    URL url = new URL(diffAddress);
                    diffApkFileName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                    ShareFunc.setPropStr("diff_name", diffApkFileName);
                } catch (MalformedURLException e) {
                    UniFixLog.error(TAG, "MalformedURLException downloadDiff: " + e.getMessage());
                }
            }
            fileJsonObject.putOpt("filepath", downloadDir + File.separator + diffApkFileName);
            // diff_size defaults to 0, which becomes "0". That gives a progress threshold of 0 and
            // a progress percentage of 0.
            String diffSize = String.valueOf(ShareFunc.getPropLong("diff_size", 0));
            fileJsonObject.putOpt("size", diffSize);
            if (activity != null) {
                activity.progressBar.setMax(100);
                // Parsing cannot fail because the string was made from a long. Example: size
                // 8,000,000 gives a threshold of 20,000 bytes between redraws.
                progressThreshold = Long.parseLong(diffSize) / 400;
            }
            String diffMD5 = ShareFunc.getPropStr("diff_md5", "");
            fileJsonObject.putOpt("md5", diffMD5);

            // 添加到下载的文件列表数组中
            downloadFileJSONArray.put(fileJsonObject);
            rootJson.putOpt("downfile", downloadFileJSONArray);

            UniFixLog.info(TAG, "downloadDiff : " + rootJson);
            // If the context has been collected, nothing is submitted and no finish callback will
            // ever arrive for this call.
            if (contextRef != null && contextRef.get() != null) {
                UniFixLog.info(TAG, "downloadDiff: start download");
                // Timing, throttle baseline and currentCallback are reset before process(), so the
                // first progress event already sees fresh values.
                startTime = System.currentTimeMillis();
                bytesDownloaded = 0;
                currentCallback = diffCallback;
                DownloadManager.process(rootJson.toString(), diffCallback);

                // Name, md5 and size are recorded in the download directory only after the job has
                // been handed to the library.
                FileUtil.writeOtherInfo(downloadDir, "diff_name", diffApkFileName);
                FileUtil.writeOtherInfo(downloadDir, "diff_md5", diffMD5);
                FileUtil.writeOtherInfo(downloadDir, "diff_size", diffSize);
            }
        } catch (Exception e) {
            // A failure while building or submitting the job is only logged, so no finish callback
            // follows and the listener gets no final status.
            ExceptionLogger.logException(e, new StringBuilder("downloadDiff Exception : "), TAG);
        }
    }

    public final void onDiffDownloadFinish(int code) {
        UniFixLog.info(TAG, "downLoad diff finish request code = " + code);
        long speedTime = System.currentTimeMillis() - startTime;
        UniFixLog.info(TAG, "downLoad diff speed time = " + speedTime);

        // Nonzero library codes are offset so they are distinct in diff_download_code: code 5
        // becomes 120005, and 0 stays 0.
        int temp = code != 0 ? (120000 + code) : code;
        ShareFunc.setPropInt("diff_download_code", temp);

        TimeStatistics.markDownloadEnd(temp);
        // A failed download also ends the overall update timing, because no matching step will
        // follow.
        if (code != 0) {
            if (contextRef != null && contextRef.get() != null) {
                TimeStatistics.endFullUpdate(contextRef.get(), false);
            }
        }

        // 进度: 100 / failed
        if (code == 0) {
            // Success resets the session's download-failure counter and failure increments it. -1
            // tells the progress reporter the step failed.
            UpdateSessionCounter.getInstance().resetDownloadFail();

            StepProgressReporter.dispatchProgress("apk", "download", 100, null, true);
        } else {
            UpdateSessionCounter.getInstance().incrementDownloadFail();

            StepProgressReporter.dispatchProgress("apk", "download", -1, "download error code=" + temp, true);
        }

        if (code == 0) { // 下载成功
            // With an activity, the bar is shown full with the success text, matching of the diff
            // starts, and the bar then resets to 0 under the matching text.
            if (activity != null) {
                String progressBarText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_progress_bar_info_download_success", 1);
                activity.progressUtil.updateContent(progressBarText);
                activity.progressUtil.updateProgress(activity.progressUtil.maxProgress);

                // The shared handler thread is created lazily. It is given a UI handler and
                // started, and its worker handler is ensured before matchDiff is queued.
                if (UniFixBase.mUniFixHandlerThread == null) {
                    UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                }
                UniFixBase.mUniFixHandlerThread.setUiHandler(activity.updateHandler);
                UniFixBase.mUniFixHandlerThread.start();
                UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
                // matchDiff gets the same diff_md5, diff_name and directory that downloadDiff used
                // for the file.
                UniFixBase.mUniFixHandlerThread.matchDiff(ShareFunc.getPropStr("diff_md5"), ShareFunc.getPropStr("diff_name", ""), UniFixUtils.getDir(activity));

                progressBarText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_progress_bar_info_file_matching", 1);
                activity.progressUtil.updateContent(progressBarText);
                activity.progressUtil.updateProgress(0);
            } else {
                // Without an activity, the UniFixBase UI handler is used when one exists. If the
                // context is also gone, only UPDATE_FINISHED is reported.
                if (contextRef != null && contextRef.get() != null) {
                    if (UniFixBase.mUniFixHandlerThread == null) {
                        UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                    }
                    if (UniFixBase.getInstance().mUIHandler != null) {
                        UniFixBase.mUniFixHandlerThread.setUiHandler(UniFixBase.getInstance().mUIHandler);
                    }
                    UniFixBase.mUniFixHandlerThread.start();
                    UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
                    UniFixBase.mUniFixHandlerThread.matchDiff(ShareFunc.getPropStr("diff_md5"), ShareFunc.getPropStr("diff_name", ""), UniFixUtils.getDir(contextRef.get()));
                } else {
                    notifyUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, null);
                }
            }
        } else { // 下载失败
            // Failure writes status 4 to the record file and sends reports 4 and 7 with the new
            // version code.
            FileUtil.writeOtherInfo(UniFixUtils.getDir(contextRef.get()), "record_unifix_status", 4);
            PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 4, ShareFunc.getPropInt("new_apk_version_code", 0));
            PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 7, ShareFunc.getPropInt("new_apk_version_code", 0));
            if (activity != null) {
                UniFixLog.info(TAG, "downloadDiffFinish: 文件下载错误 code = " + code);
                final int errorCode = code;
                String progressBarText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_progress_bar_info_file_download_failed", 1) + errorCode;
                activity.progressBarText.setText(progressBarText);
                // Library code 5 selects the storage-error message. Every other nonzero code gets
                // the generic download-failed message.
                String msg = code == 5 ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_storage_error", 1)
                        : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail", 1);
                String title = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
                String positiveStr = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_retry_download", 1);
                String negativeStr;
                // fault_tolerance is read from config_info_str with default 0. When it or
                // unforcedUpdate is 1, the negative button offers to update next time. Otherwise
                // it offers exit, and the exit variants of the messages are used.
                int faultTolerance = VerifyInfoUtils.getIntAttribute("fault_tolerance", ShareFunc.getPropStr("config_info_str", ""), 0);
                if (faultTolerance == 1 || UniFixPatchActivity.unforcedUpdate == 1) {
                    negativeStr = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_next_download", 1);
                } else {
                    negativeStr = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
                    msg = code == 5 ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_exit_storage_error", 1)
                            : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_exit", 1);
                }

                // The flag is set before trying the fallback. If the fallback download starts
                // instead of the dialog, the flag stays set because no dialog result clears it.
                if (!dialogShowing) {
                    dialogShowing = true;
                    // If the in-app fallback full APK download is already running, the dialog is
                    // shown directly. Otherwise the dialog appears only when tryFallbackDownload
                    // returns false.
                    if (isFallbackInAppFullApkDownloading() || !DownloadFallbackExecutor.tryFallbackDownload(activity)) {
                        AlertDialog2.Builder builder = new AlertDialog2.Builder();
                        builder.title = title;
                        builder.message = msg;
                        builder.positiveText = positiveStr;
                        builder.negativeText = negativeStr;

                        new AlertDialog2(activity, builder, new InAppDialogClickListener(this, faultTolerance)).show();
                    }
                }
            } else {
                // Without an activity there is nothing to show. The query flag is cleared and the
                // listener is told the update finished.
                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                notifyUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }
    }

    public void downloadFullApk(UniFixUpdateStateListener listener) {
        StepProgressReporter.dispatchProgress("apk", "download", 0, null, true);
        if (this.stateListener == null && listener != null) {
            this.stateListener = listener;
        }

        notifyUpdateFinish(ShareCallbackCode.UPDATING_APK, null);
        // The report uses new_apk_version_code, or new_full_apk_version_code when the first is 0.
        // The timing call below always uses new_full_apk_version_code.
        int apkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 0);
        if (apkVersionCode == 0) {
            apkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
        }
        UniFixLog.debug(TAG, "downloadFullApk: newApkVersionCode: " + apkVersionCode);
        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 5, apkVersionCode);
        TimeStatistics.markDownloadStart(ShareFunc.getPropInt("new_full_apk_version_code", 0), ShareFunc.getPropStr("new_full_apk_version_name"), true);

        try {
            // 准备整体 json
            JSONObject rootJson = new JSONObject();
            rootJson.putOpt("methodId", "download");
            // projectid comes from ConfigCache with default unifix. It is forced back to unifix
            // below when new_apk_address is set.
            rootJson.putOpt("projectid", ConfigCache.getOrDefault("projectid", "unifix"));
            rootJson.putOpt("wifionly", ShareFunc.getPropInt("network_limitation", 1) == 0 ? "true" : "false");
            rootJson.putOpt("logopen", UniFixLog.enabled ? "true" : "false");
            rootJson.putOpt("oversea", EbChecker.ebEnabled ? "2" : "0");
            rootJson.putOpt("downloadid", getDownloadId());
            String netLimit;
            int threadNum;
            int netType = NetworkCallbackImpl.netType;
            UniFixLog.info(TAG, "netType : " + netType);
            if (netType == 1) {
                netLimit = ShareFunc.getPropStr("download_net_limit", "1572864");
                threadNum = ShareFunc.getPropInt("download_thread_num", 1);
            } else {
                netLimit = ShareFunc.getPropStr("download_net_limit_wifi", "0");
                threadNum = ShareFunc.getPropInt("download_thread_num_wifi", 1);
            }
            rootJson.putOpt("threadnum", threadNum);

            rootJson.putOpt("netlimit", netLimit);
            limitDownloadSpeed(netLimit);

            rootJson.putOpt("client", "unifix");

            JSONObject headerObject = new JSONObject();
            headerObject.putOpt("User-Agent", "okhttp/3.12.13");

            rootJson.putOpt("http_header", headerObject);
            rootJson.putOpt("type", "patch");
            rootJson.putOpt("pcdn", ShareFunc.getPropInt("with_pcdn", 0));

            // 准备文件列表 json 数组
            JSONArray downloadFileJSONArray = new JSONArray();
            // 创建 文件 json
            JSONObject fileJsonObject = new JSONObject();
            // By default the target is apk_download_address saved as <dir>/<hash hex of
            // apk_md5>/<apk_name>, the same path getLatestApkDownloadPath returns.
            String apkAddress = ShareFunc.getPropStr("apk_download_address", "");
            fileJsonObject.putOpt("targeturl", apkAddress);
            fileJsonObject.putOpt("hash", "NotMD5");

            String apkName;
            // 获取下载 apk 文件保存路径
            String downloadDir = UniFixUtils.getDir(contextRef.get());
            apkName = ShareFunc.getPropStr("apk_name", "");
            // Unlike the diff path, the address is not checked for emptiness first. An empty or
            // malformed address is logged and leaves apk_name empty.
            if (TextUtils.isEmpty(apkName)) {
                try {
                    URL url = new URL(apkAddress);
                    apkName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                    ShareFunc.setPropStr("apk_name", apkName);
                } catch (MalformedURLException e) {
                    UniFixLog.error(TAG, "MalformedURLException downloadDiff: " + e.getMessage());
                }
            }
            String apkMD5 = ShareFunc.getPropStr("apk_md5", "");
            fileJsonObject.putOpt("md5", apkMD5);
            fileJsonObject.putOpt("filepath", downloadDir + File.separator + UniFixUtils.getHashHex(apkMD5) + File.separator + apkName);

            String apkSize = String.valueOf(ShareFunc.getPropLong("apk_size", 0));
            fileJsonObject.putOpt("size", apkSize);

            // A non-empty new_apk_address replaces the URL, md5, size and path of the single file
            // entry. The path becomes getNewApkDownloadPath's location.
            String newApkAddress = ShareFunc.getPropStr("new_apk_address", "");
            if (!TextUtils.isEmpty(newApkAddress)) {
                rootJson.putOpt("projectid", "unifix");
                fileJsonObject.putOpt("targeturl", newApkAddress);
                fileJsonObject.putOpt("hash", "NotMD5");
                String newApkName = ShareFunc.getPropStr("new_apk_name", "");
                fileJsonObject.putOpt("md5", ShareFunc.getPropStr("new_apk_md5", ""));
                fileJsonObject.putOpt("filepath", UniFixUtils.getNewApkDir(contextRef.get()) + File.separator + newApkName);
                String newApkSize = String.valueOf(ShareFunc.getPropLong("new_apk_size", 0));
                fileJsonObject.putOpt("size", newApkSize);
            }
            if (activity != null) {
                activity.progressBar.setMax(100);
                // The throttle is derived from apk_size, even when the entry's size was replaced
                // by new_apk_size above.
                progressThreshold = Long.parseLong(apkSize) / 400;
            }

            // 添加到下载的文件列表数组中
            downloadFileJSONArray.put(fileJsonObject);
            rootJson.putOpt("downfile", downloadFileJSONArray);

            UniFixLog.info(TAG, "downloadFullApk : " + rootJson);
            if (contextRef != null && contextRef.get() != null) {
                UniFixLog.info(TAG, "downloadFullApk: start download");
                startTime = System.currentTimeMillis();

                // currentCallback is switched before submission so prepareJob hands later so jobs
                // the full APK callback.
                currentCallback = fullApkCallback;
                DownloadManager.process(rootJson.toString(), fullApkCallback);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("downloadFullApk Exception : "), TAG);
        }
    }

    public final void onFullApkDownloadFinish(int code) {
        UniFixLog.info(TAG, "downloadFullApkFinish code : " + code);
        long speedTime = System.currentTimeMillis() - startTime;
        UniFixLog.info(TAG, "downloadFullApkFinish speed time = " + speedTime);

        // The offset code goes into the same diff_download_code key the diff path uses.
        // download_full_apk_flag is set to 1 for success and failure alike.
        int temp = code != 0 ? (120000 + code) : code;
        ShareFunc.setPropInt("diff_download_code", temp);
        ShareFunc.setPropInt("download_full_apk_flag", 1);

        TimeStatistics.markDownloadEnd(temp);
        if (code != 0) {
            if (contextRef != null && contextRef.get() != null) {
                TimeStatistics.endFullUpdate(contextRef.get(), false);
            }
        }

        // 进度: 100 / failed
        if (code == 0) {
            UpdateSessionCounter.getInstance().resetDownloadFail();

            StepProgressReporter.dispatchProgress("apk", "download", 100, null, true);
        } else {
            UpdateSessionCounter.getInstance().incrementDownloadFail();

            StepProgressReporter.dispatchProgress("apk", "download", -1, "download error code=" + temp, true);
        }

        // Success with an activity uses the activity's handler. Success without an activity uses
        // UniFixBase's UI handler when one exists. Any failure falls through to the last branch.
        if (activity != null && code == 0) {
            String progressBarText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_progress_bar_info_download_success", 1);
            activity.progressUtil.updateContent(progressBarText);
            activity.progressUtil.updateProgress(activity.progressUtil.maxProgress);

            if (UniFixBase.mUniFixHandlerThread == null) {
                UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
            }
            UniFixBase.mUniFixHandlerThread.setUiHandler(activity.updateHandler);
            UniFixBase.mUniFixHandlerThread.start();
            UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
            // matchApk gets new_apk_md5 and <download dir>/<hash hex of
            // new_apk_md5>/<new_apk_name>.
            String localApkPath = UniFixUtils.getDir(activity) + File.separator + UniFixUtils.getHashHex(ShareFunc.getPropStr("new_apk_md5")) + File.separator + ShareFunc.getPropStr("new_apk_name");
            UniFixBase.mUniFixHandlerThread.matchApk(ShareFunc.getPropStr("new_apk_md5"), localApkPath);

            progressBarText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_progress_bar_info_file_matching", 1);
            activity.progressUtil.updateContent(progressBarText);
            activity.progressUtil.updateProgress(0);
        } else if (code == 0) {
            if (UniFixBase.mUniFixHandlerThread == null) {
                UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
            }
            if (UniFixBase.getInstance().mUIHandler != null) {
                UniFixBase.mUniFixHandlerThread.setUiHandler(UniFixBase.getInstance().mUIHandler);
            }
            UniFixBase.mUniFixHandlerThread.start();
            UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
            // Without an activity, the directory captured in the constructor replaces a fresh
            // getDir call.
            String localApkPath = dirPath + File.separator + UniFixUtils.getHashHex(ShareFunc.getPropStr("new_apk_md5")) + File.separator + ShareFunc.getPropStr("new_apk_name");
            UniFixBase.mUniFixHandlerThread.matchApk(ShareFunc.getPropStr("new_apk_md5"), localApkPath);
        } else { // 下载失败
            // Same version fallback as downloadFullApk, so the failure reports carry the version
            // code sent at start.
            int newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 0);
            if (newApkVersionCode == 0) {
                newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
            }
            UniFixLog.debug(TAG, "downloadFullApkFinish: newApkVersionCode: " + newApkVersionCode);
            FileUtil.writeOtherInfo(UniFixUtils.getDir(contextRef.get()), "record_unifix_status", 4);
            PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 4, newApkVersionCode);
            PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 7, newApkVersionCode);
            if (activity != null) {
                UniFixLog.info(TAG, "downloadFullApkFinish: 文件下载错误 code = " + code);
                final int errorCode = code;
                String progressBarText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_progress_bar_info_file_download_failed", 1) + errorCode;
                activity.progressBarText.setText(progressBarText);

                String msg = code == 5 ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_storage_error", 1)
                        : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail", 1);
                String title = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
                String positiveStr = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_retry_download", 1);
                String negativeStr;
                int faultTolerance = VerifyInfoUtils.getIntAttribute("fault_tolerance", ShareFunc.getPropStr("config_info_str", ""), 0);
                if (faultTolerance == 1 || UniFixPatchActivity.unforcedUpdate == 1) {
                    negativeStr = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_next_download", 1);
                } else {
                    negativeStr = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
                    msg = code == 5 ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_exit_storage_error", 1)
                            : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_download_fail_exit", 1);
                }

                if (!dialogShowing) {
                    dialogShowing = true;
                    // Same fallback-or-dialog choice as the diff path. The dialog's clicks go to
                    // BrowserDialogClickListener instead of the in-app one.
                    if (isFallbackInAppFullApkDownloading() || !DownloadFallbackExecutor.tryFallbackDownload(activity)) {
                        AlertDialog2.Builder builder = new AlertDialog2.Builder();
                        builder.title = title;
                        builder.message = msg;
                        builder.positiveText = positiveStr;
                        builder.negativeText = negativeStr;

                        new AlertDialog2(activity, builder, new BrowserDialogClickListener(this, faultTolerance)).show();
                    }
                }
            } else {
                // No activity: the query flag is cleared and UPDATE_FINISHED is reported.
                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                notifyUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }
    }

    /**
     * Whole seconds since the epoch as decimal text. Example: 123456789012 ms gives "123456789".
     * Jobs started within the same second share an id. A digits-only id never starts with
     * so_download_, so callbacks treat it as an apk or diff job.
     */
    public final String getDownloadId() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Call before a so job's events arrive: processFinish reads fileMap and jobEndListener. It
     * resets the per-job error and step state and seeds pendingDirs with link_start. A non-null
     * fileMap switches the returned callback into so mode.
     */
    public DownloadJobCallback prepareJob(HashMap<String, String> fileMap, final SoFixManager.SoDownloadCallback soDownloadListener, boolean isSoDownload) {
        progressStep = 0;
        this.fileMap = fileMap;
        jobEndListener = soDownloadListener;
        soDownload = isSoDownload;
        errorCode = 0;
        SoFixUtils.pendingDirs.add("link_start");

        return currentCallback == null ? fullApkCallback : currentCallback;
    }

    /**
     * True only when the context is alive, new_apk_address is set and the fallback marker reports
     * an ongoing download. Any Throwable is logged and yields false.
     */
    public final boolean isFallbackInAppFullApkDownloading() {
        try {
            return contextRef != null && contextRef.get() != null && !TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_address", "")) &&
                    FallbackInAppDownloadMarker.checkDownloadingMarker(contextRef.get(), ShareFunc.getPropStr("config_info_str", ""), false);
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("isFallbackInAppFullApkDownloading error: "), TAG);
        }
        return false;
    }

    /**
     * 通过下载库设置下载限速
     */
    public final void limitDownloadSpeed(String netLimit) {
        try {
            UniFixLog.debug(TAG, "limitDownloadSpeed -> netLimit: " + netLimit);
            JSONObject optionsObject = new JSONObject();
            optionsObject.put("netlimit", netLimit);

            JSONObject rootJson = new JSONObject();
            rootJson.put("methodId", "downloadsetoptions");
            rootJson.put("options", optionsObject);
            rootJson.put("client", "unifix");

            DownloadManager.process(rootJson.toString(), null);
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Library events are posted to the main Worker so processing and progress-bar updates run
     * there. A Throwable is logged instead of escaping the posted task.
     */
    public class FullApkCallback implements DownloadJobCallback {
        @Override
        public void onProgress(JSONObject jsonObject) {
            Worker.getMainInstance().post(() -> {
                try {
                    processProgress(jsonObject);
                } catch (Throwable e) {
                    ThrowableLogger.logThrowable(e, new StringBuilder("processOnProgress e: "), TAG);
                }
            });
        }

        @Override
        public void onFinish(JSONObject jsonObject) {
            Worker.getMainInstance().post(() -> {
                try {
                    processFinish(jsonObject);
                } catch (Throwable e) {
                    ThrowableLogger.logThrowable(e, new StringBuilder("processOnFinish e: "), TAG);
                }
            });
        }

        public void processProgress(JSONObject jsonObject) {
            UniFixLog.info(TAG, "DLApk onProgress jsonObject : " + jsonObject.toString());

            // Without fileMap this is the full APK job: progress is throttled and reported under
            // apk. With fileMap it is a so job, handled below without throttling.
            if (fileMap == null) {
                try {
                    long size = 0;
                    // size and bytes may arrive as Long or Integer, and any other type leaves 0. A
                    // missing key throws a JSONException, which is caught and drops the event.
                    Object sizeObj = jsonObject.get("size");
                    if (sizeObj instanceof Long) {
                        size = (long) sizeObj;
                    } else if (sizeObj instanceof Integer) {
                        int intSize = (int) sizeObj;
                        size = (long) intSize;
                    }
                    long bytes = 0;
                    Object bytesObj = jsonObject.get("bytes");
                    if (bytesObj instanceof Long) {
                        bytes = (long) bytesObj;
                    } else if (bytesObj instanceof Integer) {
                        int intBytes = (int) bytesObj;
                        bytes = (long) intBytes;
                    }
                    // Example: threshold 100,000 and baseline 0. An event at 60,000 bytes is
                    // skipped, and one at 150,000 is drawn and becomes the new baseline.
                    if (bytes - bytesDownloaded > progressThreshold) {
                        bytesDownloaded = bytes;
                        UniFixLog.info(TAG, "inc | max : " + bytesDownloaded + " | " + progressThreshold);
                        //代表下载百分比
                        float percent = (size == 0) ? 0 : ((float) bytes / (float) size * (float) 100);
                        if (percent >= 0) {
                            // 进度: 0 ~ 100
                            if (percent > 0 && percent < 100) {
                                StepProgressReporter.dispatchProgress("apk", "download", percent, null, true);
                            }

                            if (activity != null) {
                                activity.progressUtil.updateProgress((int) percent);
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionLogger.logException(e, new StringBuilder("downloadFullApk$onProgress Exception : "), TAG);
                }
            } else {
                try {
                    long size = 0;
                    Object sizeObj = jsonObject.get("size");
                    if (sizeObj instanceof Long) {
                        size = (long) sizeObj;
                    } else if (sizeObj instanceof Integer) {
                        int intSize = (int) sizeObj;
                        size = (long) intSize;
                    }
                    long bytes = 0;
                    Object bytesObj = jsonObject.get("bytes");
                    if (bytesObj instanceof Long) {
                        bytes = (long) bytesObj;
                    } else if (bytesObj instanceof Integer) {
                        int intBytes = (int) bytesObj;
                        bytes = (long) intBytes;
                    }
                    //代表下载百分比
                    float percent = (size == 0) ? 0 : ((float) bytes / (float) size * (float) 100);
                    // So-mode progress is reported under the so step for every event between 0 and
                    // 100, with no byte threshold.
                    if (percent > 0) {
                        // 进度: 0 ~ 100
                        if (percent < 100) {
                            StepProgressReporter.dispatchProgress("so", "download", percent, null, true);
                        }

                        if (soDownload) {
                            activity.progressUtil.updateProgress((int) percent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void processFinish(JSONObject jsonObject) {
            UniFixLog.info(TAG, "DLApk onFinish jsonObject : " + jsonObject.toString());
            try {
                // code, filename and filepath must be present with those exact types. Otherwise
                // the cast or lookup throws and the whole event is dropped by the catch.
                int code = (int) jsonObject.get("code");
                String filename = (String) jsonObject.get("filename");
                String filepath = (String) jsonObject.get("filepath");
                String itemType = jsonObject.optString("type");
                final String downloadId = jsonObject.optString("downloadid");
                // So jobs are recognized by the so_download_ prefix of their download id. Every
                // other id is handled as the full APK job.
                if (downloadId.startsWith("so_download_")) {
                    if (TextUtils.equals("task", itemType)) {
                        // A task that succeeded and is marked finished removes its mapped entry
                        // from pendingDirs. Any other task result puts it back and keeps the first
                        // error. Example: failures with 3 then 7 leave errorCode 3.
                        if (code == 0 && jsonObject.optBoolean("finished")) {
                            SoFixUtils.pendingDirs.remove(fileMap.get(filepath));
                        } else {
                            readyForNewTask = false;
                            errorCode = errorCode == 0 ? code : errorCode;
                            SoFixUtils.pendingDirs.add(fileMap.get(filepath));
                            UniFixLog.info(TAG, "need renew filepath: " + filepath);
                        }
                    }
                    // The record typed job named __DOWNLOAD_END__ closes the so job. The listener
                    // gets the job's own code, then the per-job state is reset for the next
                    // prepareJob.
                    if ("job".equals(itemType) && "__DOWNLOAD_END__".equals(filename)) {
                        TimeStatistics.markDownloadSuccess(code == 0);
                        jobEndListener.onDownloadComplete(code == 0, code);
                        fileMap = null;
                        errorCode = 0;
                        readyForNewTask = true;
                    }
                } else {
                    // For the full APK job, only the job-end record matters. Per-file task records
                    // are ignored.
                    if ("job".equals(itemType) && "__DOWNLOAD_END__".equals(filename)) {
                        onFullApkDownloadFinish(code);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same event handling as FullApkCallback over the same outer fields, except for log tags and
     * the job end, which goes to onDiffDownloadFinish.
     */
    public class DiffCallback implements DownloadJobCallback {
        @Override
        public void onProgress(JSONObject jsonObject) {
            Worker.getMainInstance().post(() -> {
                try {
                    processProgress(jsonObject);
                } catch (Throwable e) {
                    ThrowableLogger.logThrowable(e, new StringBuilder("processOnProgress e: "), TAG);
                }
            });
        }

        @Override
        public void onFinish(JSONObject jsonObject) {
            Worker.getMainInstance().post(() -> {
                try {
                    processFinish(jsonObject);
                } catch (Throwable e) {
                    ThrowableLogger.logThrowable(e, new StringBuilder("processOnFinish e: "), TAG);
                }
            });
        }

        public void processProgress(JSONObject jsonObject) {
            UniFixLog.info(TAG, "onProgress jsonObject : " + jsonObject.toString() + "inc = " + bytesDownloaded);

            // Same split as the full APK callback: without fileMap, progress is throttled against
            // bytesDownloaded and progressThreshold, which downloadDiff has already reset.
            if (fileMap == null) {
                try {
                    long size = 0;
                    Object sizeObj = jsonObject.get("size");
                    if (sizeObj instanceof Long) {
                        size = (long) sizeObj;
                    } else if (sizeObj instanceof Integer) {
                        int intSize = (int) sizeObj;
                        size = (long) intSize;
                    }
                    long bytes = 0;
                    Object bytesObj = jsonObject.get("bytes");
                    if (bytesObj instanceof Long) {
                        bytes = (long) bytesObj;
                    } else if (bytesObj instanceof Integer) {
                        int intBytes = (int) bytesObj;
                        bytes = (long) intBytes;
                    }
                    // Example: with threshold 20,000, events at 10,000 and 25,000 bytes redraw
                    // only at 25,000, which then becomes the baseline.
                    if (bytes - bytesDownloaded > progressThreshold) {
                        bytesDownloaded = bytes;
                        UniFixLog.info(TAG, "inc | max : " + bytesDownloaded + " | " + progressThreshold);
                        //代表下载百分比
                        float percent = (size == 0) ? 0 : ((float) bytes / (float) size * (float) 100);
                        if (percent >= 0) {
                            // 进度: 0 ~ 100
                            if (percent > 0 && percent < 100) {
                                StepProgressReporter.dispatchProgress("apk", "download", percent, null, true);
                            }

                            if (activity != null) {
                                activity.progressUtil.updateProgress((int) percent);
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionLogger.logException(e, new StringBuilder("downloadDiff$onProgress Exception : "), TAG);
                }
            } else {
                try {
                    long size = 0;
                    Object sizeObj = jsonObject.get("size");
                    if (sizeObj instanceof Long) {
                        size = (long) sizeObj;
                    } else if (sizeObj instanceof Integer) {
                        int intSize = (int) sizeObj;
                        size = (long) intSize;
                    }
                    long bytes = 0;
                    Object bytesObj = jsonObject.get("bytes");
                    if (bytesObj instanceof Long) {
                        bytes = (long) bytesObj;
                    } else if (bytesObj instanceof Integer) {
                        int intBytes = (int) bytesObj;
                        bytes = (long) intBytes;
                    }
                    //代表下载百分比
                    float percent = (size == 0) ? 0 : ((float) bytes / (float) size * (float) 100);
                    // So-mode progress through the diff callback is reported under the so step
                    // just as in the full APK callback.
                    if (percent > 0) {
                        // 进度: 0 ~ 100
                        if (percent < 100) {
                            StepProgressReporter.dispatchProgress("so", "download", percent, null, true);
                        }

                        if (soDownload) {
                            activity.progressUtil.updateProgress((int) percent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void processFinish(JSONObject jsonObject) {
            UniFixLog.info(TAG, "onFinish jsonObject : " + jsonObject.toString());
            try {
                int code = (int) jsonObject.get("code");
                String filename = (String) jsonObject.get("filename");
                String filepath = (String) jsonObject.get("filepath");
                String itemType = jsonObject.optString("type");
                final String downloadId = jsonObject.optString("downloadid");
                // Events whose id lacks the so_download_ prefix belong to the diff job, and only
                // its job-end record is acted on.
                if (downloadId.startsWith("so_download_")) {
                    if (TextUtils.equals("task", itemType)) {
                        // A per-file success removes the mapped entry from pendingDirs. A failure
                        // marks the job not ready, keeps the first error and re-adds the entry.
                        if (code == 0 && jsonObject.optBoolean("finished")) {
                            SoFixUtils.pendingDirs.remove(fileMap.get(filepath));
                        } else {
                            readyForNewTask = false;
                            errorCode = errorCode == 0 ? code : errorCode;
                            SoFixUtils.pendingDirs.add(fileMap.get(filepath));
                            UniFixLog.info(TAG, "need renew filepath: " + filepath);
                        }
                    }
                    // At job end the listener receives success when code is 0, and fileMap,
                    // errorCode and readyForNewTask go back to their idle values.
                    if ("job".equals(itemType) && "__DOWNLOAD_END__".equals(filename)) {
                        TimeStatistics.markDownloadSuccess(code == 0);
                        jobEndListener.onDownloadComplete(code == 0, code);
                        fileMap = null;
                        errorCode = 0;
                        readyForNewTask = true;
                    }
                } else {
                    if ("job".equals(itemType) && "__DOWNLOAD_END__".equals(filename)) {
                        // The diff job's end record carries the library's result code, which
                        // onDiffDownloadFinish offsets and stores.
                        onDiffDownloadFinish(code);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
