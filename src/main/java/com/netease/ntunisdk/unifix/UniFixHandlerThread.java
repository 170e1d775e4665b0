/*
 * Runs the update pipeline's blocking steps on one background looper thread and reports each
 * outcome to a UI handler. Those steps are file checksum checks, apk patching, ABI library
 * extraction, the update query and file cleanup. Public methods on the thread pack their arguments
 * into a Message and post it to WorkerHandler. The handler dispatches by message code, runs the
 * step, reports progress through StepProgressReporter and posts a result message to the static
 * sUiHandler. When no UI handler is set, the worker is missing or a step throws, the registered
 * UniFixUpdateStateListener gets UPDATE_FINISHED instead. Call in this order: getInstance, start,
 * ensureWorkerHandler, then setUpdateStateListener and setUiHandler.
 */
package com.netease.ntunisdk.unifix;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.util.CompatibilityInfoCache;
import com.netease.ntunisdk.unifix.util.DynamicBgImageUtil;
import com.netease.ntunisdk.unifix.util.FileVerifier;
import com.netease.ntunisdk.unifix.util.ResetFlagController;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.TimeConsumedRetry;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.VerifyInfoUtils;
import com.netease.ntunisdk.unifix.util.ZipUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;
import java.io.IOException;

public class UniFixHandlerThread extends HandlerThread {

    public static final String TAG = "UniFixHandlerThread";
    /**
     * Lazily created singleton, cleared by quit and quitSafely so that the next getInstance builds
     * a new thread that has not been started.
     */
    public static UniFixHandlerThread sInstance;
    /**
     * Built by ensureWorkerHandler on this thread's looper and set to null on quit; the post
     * methods that skip the null check throw NullPointerException while it is null.
     */
    public WorkerHandler mWorkerHandler;

    public static final int MSG_SPLIT_APK_DONE = 6001;
    /**
     * Reply code that the worker's splitApk sends to the UI with the extraction result in arg1.
     */
    public static final int MSG_SPLIT_OPTIMIZE_DONE = 6002;
    public static final int MSG_SPLIT_EXTRA_DONE = 6003;

    /**
     * Static, so every instance shares it and it stays set after quit; worker results go here, and
     * while it is null a result becomes an UPDATE_FINISHED notification.
     */
    public static Handler sUiHandler;

    public static Handler getUiHandler() {
        return sUiHandler;
    }

    /**
     * Creates the singleton on the first call but does not start it; the caller must still call
     * start and ensureWorkerHandler before posting anything.
     */
    public static UniFixHandlerThread getInstance() {
        UniFixLog.info(TAG, "getInstance");
        if (sInstance == null) {
            sInstance = new UniFixHandlerThread(TAG);
        }
        return sInstance;
    }

    /**
     * Queues removal of unneeded so libraries for the version the config names; mWorkerHandler is
     * used without a null check, so ensureWorkerHandler must have run.
     */
    public void sendPostUpdate(Context context) {
        Message msg = Message.obtain();
        msg.what = MSG_POST_UPDATE_CHECK;
        msg.obj = context;
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Posts MSG_RELEASE_RESOURCES, which makes the worker call
     * ResetFlagController.deleteAllUfRelatedFiles for this context; there is no null check on the
     * worker.
     */
    public void sendStartUpdate(Context context) {
        Message msg = Message.obtain();
        msg.what = MSG_RELEASE_RESOURCES;
        msg.obj = context;
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Posts MSG_APPLY_PATCH_START with the UniFixBase as obj, which runs its first report and then
     * the timed retries; there is no null check on the worker.
     */
    public void sendFirstReport(UniFixBase uniFixBase) {
        Message msg = Message.obtain();
        msg.what = MSG_APPLY_PATCH_START;
        msg.obj = uniFixBase;
        mWorkerHandler.sendMessage(msg);
    }


    /**
     * Request codes the worker handles: 600 clears so libraries, 700 caches compatibility info,
     * 800 runs the first report and 900 deletes related files.
     */
    public static final int MSG_POST_UPDATE_CHECK = 600;
    public static final int MSG_UPDATE_FLOW_START = 700;
    public static final int MSG_APPLY_PATCH_START = 800;
    public static final int MSG_RELEASE_RESOURCES = 900;


    /**
     * MSG_QUERY_UPDATE is both the request to the worker and the reply to the UI, which carries
     * the query result in arg1; MSG_MATCH_FLOW marks messages forwarded by sendToUi.
     */
    public static final int MSG_QUERY_UPDATE = 1000;
    public static final int MSG_MATCH_FLOW = 1100;

    public static final int MSG_QUERY_RESULT = 2000;
    public static final int MSG_REPORT_START = 2001;
    public static final int MSG_REPORT_END = 2002;

    /**
     * Routing goes by code, not by name: MSG_APK_MATCH_START starts the diff check,
     * MSG_DIFF_MATCH_PROGRESS carries its progress and MSG_APK_MATCH_RESULT carries its result.
     */
    public static final int MSG_APK_MATCH_START = 3000;
    public static final int MSG_APK_MATCH_PROGRESS = 3001;
    public static final int MSG_APK_MATCH_RESULT = 3002;
    public static final int MSG_DIFF_MATCH_PROGRESS = 3003;


    /**
     * MSG_DIFF_MATCH_START starts apk patching, and MSG_PATCH_RESULT carries its outcome to the
     * UI.
     */
    public static final int MSG_DIFF_MATCH_START = 4000;
    public static final int MSG_DIFF_MATCH_RESULT = 4001;
    public static final int MSG_PATCH_RESULT = 4002;

    /**
     * MSG_PATCH_START starts the full apk check; its progress goes to the UI as MSG_PATCH_ERROR
     * and its result as MSG_PATCH_FINISH.
     */
    public static final int MSG_PATCH_START = 5000;
    public static final int MSG_PATCH_PROGRESS = 5001;
    public static final int MSG_PATCH_FINISH = 5002;
    public static final int MSG_PATCH_ERROR = 5003;

    /**
     * Starts ABI library extraction on the worker.
     */
    public static final int MSG_POST_CHECK_DONE = 6000;


    /**
     * Runs each step on the looper it is built with, one message at a time, so steps never overlap
     * and a long check delays every message queued after it.
     */
    public static class WorkerHandler extends Handler {

        /**
         * Each matchApk or matchDiff call replaces the verifier stored here with a new one.
         */
        public FileVerifier apkMatchTask;
        public FileVerifier diffMatchTask;

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Kept apart from the thread's own listener; it is set only through the thread's
         * setUpdateStateListener, and only if this handler already exists at that moment.
         */
        public UniFixUpdateStateListener uniFixUpdateStateListener;

        public void setUpdateStateListener(UniFixUpdateStateListener uniFixUpdateStateListener) {
            this.uniFixUpdateStateListener = uniFixUpdateStateListener;
        }

        /**
         * Any Throwable from a step is printed only when logging is enabled and is then reported
         * as UPDATE_FINISHED with a null message, so a failing step ends the flow instead of
         * stopping the looper. Unknown codes are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_APK_MATCH_START:
                        matchDiff(msg);
                        break;
                    case MSG_PATCH_START:
                        matchApk(msg);
                        break;
                    case MSG_DIFF_MATCH_START:
                        patchApk(msg);
                        break;
                    case MSG_QUERY_UPDATE:
                        queryUpdate(msg);
                        break;
                    case MSG_POST_UPDATE_CHECK:
                        // A payload that is not a Context is skipped without any notification.
                        if (msg.obj instanceof Context) {
                            Context context = (Context) msg.obj;
                            String json = VerifyInfoUtils.getConfigInfo(context);
                            int currVersion = UniFixUtils.getAppVersionCode(context);
                            // With no stored config the current version code is kept; otherwise
                            // new_apk_version_code is read with the current code as its default.
                            // For example, current 120 and config value 125 give 125, which is
                            // passed to deleteNeedlessSo.
                            int newVervisonCode = TextUtils.isEmpty(
                                    json) ? currVersion : VerifyInfoUtils.getIntAttribute(
                                    "new_apk_version_code", json, currVersion);
                            UniFixSoUtils.deleteNeedlessSo(context, newVervisonCode);
                            SoFixUtils.ensureSoAdditionDirsForValidVersions(context);
                        }
                        break;
                    case MSG_UPDATE_FLOW_START:
                        if (msg.obj instanceof Context) {
                            Context context = (Context) msg.obj;
                            CompatibilityInfoCache.queryAndCache(context);
                        }
                        break;
                    case MSG_APPLY_PATCH_START:
                        if (msg.obj instanceof UniFixBase) {
                            UniFixBase uniFixBase = (UniFixBase) msg.obj;
                            // The report always runs first; the retries run only when the base
                            // still has a context.
                            uniFixBase.firstTimeReport();
                            Context context = uniFixBase.getContext();
                            if (context != null) {
                                TimeConsumedRetry.retryAll(context);
                            }
                        }
                        break;
                    case MSG_POST_CHECK_DONE:
                        splitApk(msg);
                        break;
                    case MSG_RELEASE_RESOURCES:
                        if (msg.obj instanceof Context) {
                            Context context = (Context) msg.obj;
                            ResetFlagController.deleteAllUfRelatedFiles(context);
                        }
                        break;
                }

            } catch (Throwable e) {
                if (UniFixLog.enabled) {
                    e.printStackTrace();
                }
                notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }

        /**
         * Checks the file at apkPath against md5. It reports progress 0, then each progress value,
         * then 100 on a match or -1 with a reason, and sends the boolean to the UI as
         * MSG_PATCH_FINISH.
         */
        public void matchApk(Message msg) {
            UniFixLog.info(TAG, "matchApk...");
            Bundle bundle = msg.getData();
            String apkMd5 = bundle.getString("md5");
            String apkPath = bundle.getString("apkPath");
            UniFixLog.debug(TAG, "matchApk -> apkPath: " + apkPath);
            StepProgressReporter.dispatchProgress("apk", "apk_match", 0f, null, true);
            apkMatchTask = new FileVerifier(apkPath, apkMd5,
                    new FileVerifier.ProgressListener() {
                        @Override
                        public void onProgress(float progress) {
                            try {
                                UniFixLog.info(TAG, "matchApk... progress: " + progress);
                                StepProgressReporter.dispatchProgress("apk", "apk_match", progress, null,
                                        true);
                                if (UniFixHandlerThread.getUiHandler() != null) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_PATCH_ERROR;
                                    // The cast truncates, so 42.7 becomes 42.
                                    msg.arg1 = (int) progress;
                                    sUiHandler.sendMessage(msg);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    });
            // Runs synchronously on this worker thread; the result message is built only after it
            // returns.
            boolean isEqualsApkMd5 = apkMatchTask.verify();
            if (isEqualsApkMd5) {
                StepProgressReporter.dispatchProgress("apk", "apk_match", 100f, null, true);
            } else {
                StepProgressReporter.dispatchProgress("apk", "apk_match", -1f, "apk md5 not match", true);
            }
            UniFixLog.debug(TAG, "matchApk -> isEqualsApkMd5: " + isEqualsApkMd5);

            Message message = Message.obtain();
            message.what = MSG_PATCH_FINISH;
            Bundle data = new Bundle();
            data.putBoolean("isEqualsApkMd5", isEqualsApkMd5);
            message.setData(data);
            // Without a UI handler the result is dropped and the listener is told the update
            // finished.
            if (UniFixHandlerThread.getUiHandler() != null) {
                sUiHandler.sendMessage(message);
            } else {
                UniFixLog.warn(TAG, "matchApk: mUIHandler is null");
                notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }


        /**
         * patchResult stays -1 when the payload is not a Context or extraction throws IOException,
         * and any nonzero value is reported as failed. The value is sent to the UI as
         * MSG_SPLIT_OPTIMIZE_DONE either way; other Throwables escape to handleMessage.
         */
        public void splitApk(Message msg) {
            UniFixLog.info(TAG, "splitApk: ");
            StepProgressReporter.dispatchProgress("apk", "split_optimize", 0f, null, true);
            Bundle bundle = msg.getData();
            String apkPath = bundle.getString("filePath");
            String apkOutputPath = bundle.getString("outputPath");
            int patchResult = -1;
            if (msg.obj instanceof Context) {
                try {
                    Context context = (Context)msg.obj;
                    // The UI handler passed on here may be null.
                    patchResult = ZipUtil.extractAbiLibs(context, apkPath, apkOutputPath,
                            UniFixHandlerThread.getUiHandler());
                } catch (IOException e) {
                    String errMsg = "splitApk IOException: " + e.getMessage();
                    UniFixLog.error(TAG, errMsg);
                }
            }
            if (patchResult != 0) {
                StepProgressReporter.dispatchProgress("apk", "split_optimize", -1f, "optimize dex failed",
                        true);
            }
            sendMsg(MSG_SPLIT_OPTIMIZE_DONE, patchResult);
        }

        public void matchDiff(Message msg) {
            UniFixLog.info(TAG, "matchDiff...");
            Bundle bundle = msg.getData();
            String diffMd5 = bundle.getString("md5");
            String diffName = bundle.getString("diffName");
            String diffDirectory = bundle.getString("directory");
            // Plain concatenation: "/data/x" and "a.diff" give "/data/x/a.diff", and a null
            // directory becomes the text "null".
            String diffPath = diffDirectory + File.separator + diffName;

            StepProgressReporter.dispatchProgress("apk", "diff_match", 0f, null, true);

            // Same reporting pattern as matchApk, but the step is diff_match and progress goes to
            // the UI as MSG_DIFF_MATCH_PROGRESS.
            diffMatchTask = new FileVerifier(diffPath, diffMd5,
                    new FileVerifier.ProgressListener() {
                        @Override
                        public void onProgress(float progress) {
                            try {
                                UniFixLog.info(TAG, "matchDiff... progress: " + progress);
                                StepProgressReporter.dispatchProgress("apk", "diff_match", progress, null,
                                        true);
                                if (UniFixHandlerThread.getUiHandler() != null) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_DIFF_MATCH_PROGRESS;
                                    msg.arg1 = (int) progress;
                                    sUiHandler.sendMessage(msg);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
            boolean isEqualsDiffMd5 = diffMatchTask.verify();
            if (isEqualsDiffMd5) {
                StepProgressReporter.dispatchProgress("apk", "diff_match", 100f, null, true);
            } else {
                StepProgressReporter.dispatchProgress("apk", "diff_match", -1f, "diff md5 not match", true);
            }
            UniFixLog.info(TAG, "isEqualsDiffMd5: " + isEqualsDiffMd5);
            Message message = Message.obtain();
            // The result reaches the UI under MSG_APK_MATCH_RESULT with the key isEqualsDiffMd5.
            message.what = MSG_APK_MATCH_RESULT;
            Bundle data = new Bundle();
            data.putBoolean("isEqualsDiffMd5", isEqualsDiffMd5);
            message.setData(data);
            if (UniFixHandlerThread.getUiHandler() != null) {
                sUiHandler.sendMessage(message);
            } else {
                UniFixLog.warn(TAG, "matchDiff: mUIHandler is null");
                notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }

        /**
         * Calls UniFixUpdateManager.tryPatchApk with the diff path, and a payload that is not a
         * Context counts as failure. It reports 0, then 100 or -1, and sends the outcome as
         * MSG_PATCH_RESULT.
         */
        public void patchApk(Message msg) {
            UniFixLog.info(TAG, "patchApk...");
            StepProgressReporter.dispatchProgress("apk", "apk_patch", 0f, null, true);
            boolean isPatchSuccess = false;
            if (msg.obj instanceof Context) {
                String diffPath = msg.getData().getString("diffPath");
                Context context = (Context) msg.obj;
                isPatchSuccess =
                        UniFixUpdateManager.getInstance().tryPatchApk(context, diffPath,
                                UniFixHandlerThread.getUiHandler());
            }
            if (isPatchSuccess) {
                StepProgressReporter.dispatchProgress("apk", "apk_patch", 100f, null, true);
            } else {
                StepProgressReporter.dispatchProgress("apk", "apk_patch", -1f, "apk patch failed", true);
            }

            Message message = Message.obtain();
            message.what = MSG_PATCH_RESULT;
            Bundle data = new Bundle();
            data.putBoolean("isPatchSuccess", isPatchSuccess);
            message.setData(data);
            if (UniFixHandlerThread.getUiHandler() != null) {
                sUiHandler.sendMessage(message);
            } else {
                UniFixLog.warn(TAG, "patchApk: mUIHandler is null");
                notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }

        /**
         * qResult stays -1 if the payload is not a Context; otherwise the manager's result is
         * used. The background image loads after the query, on this same thread, and the reply
         * reuses MSG_QUERY_UPDATE with the result in arg1.
         */
        public void queryUpdate(Message msg) {
            UniFixLog.info(TAG, "qUpdate...");
            int qResult = -1;
            if (msg.obj instanceof Context) {
                Context context = (Context) msg.obj;
                Bundle bundle = msg.getData();
                String getUrlPath = bundle.getString("getUrlPath");
                String postUrlPath = bundle.getString("postUrlPath");
                String outdir = bundle.getString("directory");

                qResult = UniFixUpdateManager.getInstance().queryUpdate(context, getUrlPath, postUrlPath, outdir);
                DynamicBgImageUtil.loadBgImage(context);
            }
            sendMsg(MSG_QUERY_UPDATE, qResult);
        }

        /**
         * Posts a result code to the UI; with no UI handler the value is lost and the listener
         * gets UPDATE_FINISHED instead.
         */
        public void sendMsg(int flag, int arg1) {
            UniFixLog.info(TAG, "sendMsg flag | arg1 : " + flag + " | " + arg1 + " | "+sUiHandler);
            Message msg = Message.obtain();
            msg.what = flag;
            msg.arg1 = arg1;
            if (sUiHandler != null) {
                sUiHandler.sendMessage(msg);
            } else {
                notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
            }
        }

        /**
         * When this handler has no listener the finish event is only logged, not delivered.
         */
        public final void notifyUpdateFinished(int code, String msg) {
            if (uniFixUpdateStateListener != null) {
                uniFixUpdateStateListener.onUniFixUpdateFinish(code, msg);
            } else {
                UniFixLog.error(TAG, "uniFixUpdateStateListener null");
            }
        }
    }

    /**
     * Returns null before ensureWorkerHandler has run and after quit.
     */
    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    /**
     * Posts MSG_PATCH_START, which the worker routes to its matchApk; when there is no worker it
     * notifies the thread's listener instead.
     */
    public void matchApk(String newApkMd5, String apkPath) {
        UniFixLog.info(TAG, "matchApk...");
        Message msg = Message.obtain();
        msg.what = MSG_PATCH_START;
        Bundle data = new Bundle();
        data.putString("md5", newApkMd5);
        data.putString("apkPath", apkPath);
        msg.setData(data);
        if (mWorkerHandler != null) {
            mWorkerHandler.sendMessage(msg);
        } else {
            UniFixLog.error(TAG, "matchApk: mWorkerHandler is null");
            notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
        }
    }

    /**
     * Posts MSG_APK_MATCH_START, which the worker routes to its matchDiff; the directory and name
     * are joined there, not here.
     */
    public void matchDiff(String newDiffMd5, String newDiffName, String directory) {
        UniFixLog.info(TAG, "matchDiff...md5 | diffName | directory : " + newDiffMd5 + " | " +
                newDiffName + " | " + directory);
        Message msg = Message.obtain();
        msg.what = MSG_APK_MATCH_START;
        Bundle data = new Bundle();
        data.putString("md5", newDiffMd5);
        data.putString("diffName", newDiffName);
        data.putString("directory", directory);
        msg.setData(data);
        if (mWorkerHandler != null) {
            mWorkerHandler.sendMessage(msg);
        } else {
            UniFixLog.error(TAG, "matchDiff: mWorkerHandler is null");
            notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
        }
    }

    /**
     * Posts MSG_DIFF_MATCH_START with the context as obj, which the worker routes to its patchApk.
     */
    public void patchApk(Context context, String diffFilePath) {
        UniFixLog.info(TAG, "patchApk ");
        Message msg = Message.obtain();
        msg.what = MSG_DIFF_MATCH_START;
        msg.obj = context;
        Bundle data = new Bundle();
        data.putString("diffPath", diffFilePath);
        msg.setData(data);
        if (mWorkerHandler != null) {
            mWorkerHandler.sendMessage(msg);
        } else {
            UniFixLog.error(TAG, "patchApk: mWorkerHandler is null");
            notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
        }
    }

    /**
     * Posts MSG_UPDATE_FLOW_START, which makes the worker query and cache compatibility info;
     * there is no null check on the worker.
     */
    public void sendReleaseResources(Context context) {
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_FLOW_START;
        msg.obj = context;
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Copies the given message, including its args, obj and data, onto a new one whose code is
     * MSG_MATCH_FLOW; it returns false and sends nothing when there is no UI handler.
     */
    public boolean sendToUi(Message msg) {
        if (sUiHandler != null) {
            Message message = Message.obtain();
            message.copyFrom(msg);
            message.what = MSG_MATCH_FLOW;
            sUiHandler.sendMessage(message);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the request was queued. A null context or a missing worker returns
     * false without notifying the listener, and configInfoFileName travels under the key
     * directory.
     */
    public boolean queryUpdate(UniFixHandlerThread uniFixHandlerThread, Context context,
                        String postUrlPath, String getUrlPath, String configInfoFileName) {
        if (context == null) {
            UniFixLog.error(TAG, "queryUpdate: context is null");
            return false;
        } else {
            UniFixLog.info(TAG, "queryUpdate...postUrlPath | getUrlPath | directory | configInfoFileName : " +
                    postUrlPath + " | " + getUrlPath + " | " + configInfoFileName);
        }
        Message msg = Message.obtain();
        msg.what = MSG_QUERY_UPDATE;
        msg.obj = context;
        Bundle data = new Bundle();
        data.putString("postUrlPath", postUrlPath);
        data.putString("getUrlPath", getUrlPath);
        data.putString("directory", configInfoFileName);
        msg.setData(data);
        // The thread argument is only checked for null; the message always goes to this instance's
        // worker.
        if (uniFixHandlerThread != null && mWorkerHandler != null) {
            mWorkerHandler.sendMessage(msg);
            return true;
        } else {
            UniFixLog.error(TAG, "queryUpdate: mWorkerHandler is null");
        }
        return false;
    }

    /**
     * An instance setter for a static field, so it changes the UI handler for every instance.
     */
    public void setUiHandler(Handler handler) {
        sUiHandler = handler;
    }

    public UniFixUpdateStateListener uniFixUpdateStateListener;
    /**
     * Passes the listener to the worker only if the worker already exists; call
     * ensureWorkerHandler first, or the worker keeps a null listener and only logs its finish
     * events.
     */
    public void setUpdateStateListener(
            UniFixUpdateStateListener uniFixUpdateStateListener) {
        this.uniFixUpdateStateListener = uniFixUpdateStateListener;
        if (mWorkerHandler != null) {
            mWorkerHandler.setUpdateStateListener(uniFixUpdateStateListener);
        }
    }

    /**
     * Must run after start, because getLooper returns null on a thread that has not started and
     * waits for the looper while it is being prepared. Repeated calls keep the first handler.
     */
    public void ensureWorkerHandler() {
        UniFixLog.info(TAG, "setmWorkerHandler: ");
        if (mWorkerHandler == null) {
            mWorkerHandler = new WorkerHandler(getLooper());
        }
    }

    @Override
    public void onLooperPrepared() {
        UniFixLog.info(TAG, "onLooperPrepared: ");
        super.onLooperPrepared();

    }

    /**
     * Posts MSG_POST_CHECK_DONE with the context as obj and both paths in the data, which the
     * worker routes to splitApk.
     */
    public void splitApk(Context context, String apkPath, String apkOutputPath) {
        UniFixLog.info(TAG, "splitApk: ");
        Message msg = Message.obtain();
        msg.what = MSG_POST_CHECK_DONE;
        msg.obj = context;
        Bundle data = new Bundle();
        data.putString("filePath", apkPath);
        data.putString("outputPath", apkOutputPath);
        msg.setData(data);
        if (mWorkerHandler != null) {
            mWorkerHandler.sendMessage(msg);
        } else {
            UniFixLog.error(TAG, "splitApk: mWorkerHandler is null");
            notifyUpdateFinished(ShareCallbackCode.UPDATE_FINISHED, null);
        }
    }

    /**
     * Used only when posting fails here; steps that fail on the worker report through the worker's
     * own listener.
     */
    public final void notifyUpdateFinished(int code, String msg) {
        if (uniFixUpdateStateListener != null) {
            uniFixUpdateStateListener.onUniFixUpdateFinish(code, msg);
        } else {
            UniFixLog.error(TAG, "uniFixUpdateStateListener null");
        }
    }

    public UniFixHandlerThread(String name) {
        super(name);
    }

    public UniFixHandlerThread(String name, int priority) {
        super(name, priority);

    }

    /**
     * Clears the worker and the singleton before stopping the looper, so null-checked posts then
     * report UPDATE_FINISHED and getInstance builds a new thread; sUiHandler stays set.
     */
    @Override
    public boolean quit() {
        UniFixLog.info(TAG, "quit...");
        mWorkerHandler = null;
        sInstance = null;
        return super.quit();
    }

    /**
     * Clears the same state as quit, but lets messages that are already due run first.
     */
    @Override
    public boolean quitSafely() {
        UniFixLog.info(TAG, "quitSafely...");
        mWorkerHandler = null;
        sInstance = null;
        return super.quitSafely();
    }

    @Override
    public void run() {
        UniFixLog.info(TAG, "run: threadName : " + Thread.currentThread().getName());
        super.run();
    }

    /**
     * A call while the thread is alive is ignored instead of reaching Thread.start, which throws
     * IllegalThreadStateException on a thread that has already started.
     */
    @Override
    public synchronized void start() {
        UniFixLog.info(TAG, "start: ");
        if (isAlive()) {
            return;
        }
        super.start();
    }
}
