/*
 * Keeps the list of live jobs and turns each JSON request into work on them. init sets the tmp
 * dirs and, only once, wires app-switch and network-change events to every job in JOBS. process
 * parses a request and posts its handling to the client Worker, where startJob, cancel and append
 * run one at a time. A started job stays in JOBS from before its start until its done callback
 * removes it, so cancel and append can reach it. JOBS is a copy-on-write list because the network
 * callback walks it from another thread.
 */
package com.dev.downloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.adapter.ConfigCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.GroupTaskFactory;
import com.dev.downloader.task.TmpFileCheckTask;
import com.dev.downloader.thread.CommonThreads;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The downloader's entry. process() takes one JSON request; its "methodId" says what to do:
 * "download" (a job: downloadid, projectid, type, priority, downfile or downlist, ...),
 * "downloadcancel" (the client's jobs, or the one named by downloadid), "downloadsetoptions"
 * ("options" for the client), "downloadQueryTmp" / "downloadCleanTmp" (tmp files of a job),
 * "downloadappend" / "downloadappendcancel" (files for a running append-mode job named by
 * downloadid, with a "requestid"). Requests run in order on the client thread; jobs run in the
 * background and answer through the callback.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final List<GroupTask> JOBS = new CopyOnWriteArrayList<>();
    /**
     * Set last in init, so a call that throws midway is done in full the next time.
     */
    private static volatile boolean inited;
    private static volatile boolean debug;

    /** Takes the app's context and dirs; the first call also starts the log and the listeners. */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = ContextRef.getInstance(context).get();
        debug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        File ext = app.getExternalCacheDir();
        // getExternalCacheDir gives null when external storage is not available, and the external
        // tmp dir is then null too.
        DownFile.extTmpDir = ext == null ? null : new File(ext, "orbit_tmp");
        DownFile.intTmpDir = new File(app.getCacheDir(), "orbit_tmp");
        // The dirs above are set on every call, so a later init refreshes them; the listeners
        // below are registered only once.
        if (inited) {
            return;
        }
        LogUtil.init(app);
        LifeCycleUtil.registerLifeCycle(app);
        Worker.registerCallback(Worker.getClientInstance(), msg -> {
            // On the client Worker's message -232, every live job gets appSwitch.
            if (-232 == msg.what) {
                for (GroupTask job : JOBS) {
                    job.appSwitch();
                }
            }
            return false;
        });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // An empty NetworkRequest matches every network, so any network coming or going
            // triggers onNetworkChanged.
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChanged();
                }

                @Override
                public void onLost(Network network) {
                    onNetworkChanged();
                }
            });
        }
        Worker.getLoggerInstance().delayResendAllReports();
        inited = true;
    }

    private static void onNetworkChanged() {
        XyVodPlugin.getInstance().onNetChanged();
        // Iteration works on a snapshot, so jobs added or removed meanwhile do not disturb it.
        for (GroupTask job : JOBS) {
            job.networkSwitch();
        }
    }

    /** True in debuggable builds: the log then also goes to a file. */
    public static boolean debugOpen() {
        return debug;
    }

    public static void process(String json, final DownloadJobCallback callback) {
        final JSONObject request;
        try {
            // A body that does not parse gets no callback, only a log line.
            request = new JSONObject(json);
        } catch (Exception e) {
            LogUtil.e(TAG, "not a JSON request: " + json);
            return;
        }
        // optString gives "" for a missing key, so a request without methodId falls to the default
        // branch and is answered with InvalidParams; a missing downloadid is "" as well.
        final String methodId = request.optString("methodId");
        final String client = request.optString("client", "default");
        final String downloadid = request.optString("downloadid");
        LogUtil.i(TAG, "process " + methodId + " client=" + client + " downloadid=" + downloadid);
        // Posting keeps requests in arrival order and off the caller's thread.
        Worker.getClientInstance().post(() -> {
            switch (methodId) {
                case "download":
                    startJob(request, callback);
                    break;
                case "downloadcancel":
                    cancel(client, downloadid, callback);
                    break;
                case "downloadsetoptions":
                    GlobalOptions.setOptions(client, request.optJSONObject("options"));
                    // The net limit is always read from the "default" client's options, whichever
                    // client set them.
                    XyVodPlugin.getInstance().setNetLimit(GlobalOptions.getNetLimit("default"));
                    ConfigCallbackAdapter.extendCallback(callback, downloadid, methodId, client);
                    break;
                case "downloadQueryTmp":
                    // The query runs on the common pool, off the client thread.
                    CommonThreads.getInstance().getExecutor().execute(
                            () -> TmpFileCheckTask.queryAsync(request, downloadid, client, callback));
                    break;
                case "downloadCleanTmp":
                    TmpFileCheckTask.cleanAsync(downloadid, client, callback);
                    break;
                case "downloadappend":
                case "downloadappendcancel":
                    append(methodId, request, downloadid, callback);
                    break;
                default:
                    LogUtil.e(TAG, "unknown methodId: " + methodId);
                    ConfigCallbackAdapter.extendCallback(callback, downloadid, methodId, client,
                            "code", ErrorState.InvalidParams, "error", "unknown methodId: " + methodId);
                    break;
            }
        });
    }

    private static void startJob(JSONObject request, DownloadJobCallback callback) {
        final GroupTask job = GroupTaskFactory.create(request, callback);
        // A job whose check is not Ready never enters JOBS and never starts.
        if (ErrorState.Ready != job.check(true)) {
            return;
        }
        // Added before start, so a cancel or append posted right after can find it; the done
        // callback takes it out again.
        JOBS.add(job);
        job.setTaskDoneCallback(() -> JOBS.remove(job));
        CommonThreads.getInstance().getExecutor().execute(job::start);
    }

    private static void cancel(String client, String downloadid, DownloadJobCallback callback) {
        boolean any = false;
        for (GroupTask job : JOBS) {
            // An empty downloadid cancels all of the client's jobs; a set one cancels only that
            // job. TextUtils.equals counts two nulls as equal.
            if (TextUtils.equals(client, job.base.client)
                    && (TextUtils.isEmpty(downloadid) || downloadid.equals(job.base.downloadid))) {
                any = true;
                job.cancel();
                // After the cancel, a null item passes the job's end state JobCancel to taskDone.
                job.taskDone(null, ErrorState.JobCancel);
            }
        }
        // The caller hears Cancel_But_No_Downloading only when no job matched.
        if (!any) {
            CancelCallbackAdapter.callbackStateWithId(downloadid, null, callback, ErrorState.Cancel_But_No_Downloading);
        }
    }

    private static void append(String methodId, JSONObject request, String downloadid, DownloadJobCallback callback) {
        for (GroupTask job : JOBS) {
            // The first append-mode job with this downloadid takes the request; later jobs with
            // the same id are not reached.
            if (job.base.appendmode && downloadid.equals(job.base.downloadid)) {
                if ("downloadappend".equals(methodId)) {
                    // optString gives "" here when requestid is missing, while the error reply
                    // below passes null and so leaves the key out.
                    job.appendTask(request, request.optString("requestid"));
                } else {
                    job.appendCancel();
                }
                return;
            }
        }
        CancelCallbackAdapter.callbackStateWithId(downloadid, request.optString("requestid", null), callback,
                ErrorState.InvalidParams);
    }
}
