/*
 * Builds the JSON a job hands its caller and decides when each piece goes out. onProgress and the
 * stage methods send progress events, and plain progress is throttled. cbFinish routes a file's
 * end to taskEvent, and a job's end or notice to jobEvent. File events may be dropped by the
 * finish filter or held in a batch. jobEvent first flushes the batch, then sends the job's end
 * exactly once; after that, ended stops every later progress and file event.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a job's states into the caller's JSON.
 * onProgress: {"downloadid", "client", "size", "bytes", "state"} ("state" is "Progress" or a stage:
 * JobStart, LocalCheck, RequestStart, NetworkLost, DownloadRetry with "retry", SpaceNotEnough).
 * onFinish, per file: {"type": "task", "downloadid", "client", "code", "error", "filename" and
 * "filepath" (both the file's path), "finished" (true when it is there in full), "size", "bytes",
 * "via", "httpcode", and in RAM mode "data" (its bytes)}; for the job: {"type": "job", "code",
 * "filename": "__DOWNLOAD_END__", "filepath": "", "finished", "success", "fail", "error", ...} once,
 * at its end. A job notice (e.g. the default config was used) is a "job" event with filename "".
 * callback_finish_filter drops the events of files that succeeded; callback_finish_count with
 * callback_finish_interval holds file events until that many are held or that many ms passed.
 */
public class CallbackAdapter {
    public static final String DOWNLOAD_END = "__DOWNLOAD_END__";
    private static final long PROGRESS_INTERVAL_MS = 200;
    /** Job states that do not end the job. */
    private static final Set<ErrorState> NOTICES = EnumSet.of(ErrorState.CfgFileDownloadFailed,
            ErrorState.AppendCancel, ErrorState.AppendCancelForNetwork, ErrorState.Cancel_But_No_Downloading);

    private final GroupTask group;
    public final DownloadJobCallback callback;
    /**
     * 0 or less means the size is the sum of the files' totals; see sizes().
     */
    private volatile long manualSize;
    private volatile long lastProgress;
    /**
     * Set once by the job's end event; afterwards send and progress drop everything.
     */
    private volatile boolean ended;
    /**
     * Guarded by its own monitor, which is separate from the lock jobEvent takes on this.
     */
    private final List<JSONObject> held = new ArrayList<>();
    private long lastRelease = System.currentTimeMillis();

    public CallbackAdapter(GroupTask group, DownloadJobCallback callback) {
        this.group = group;
        this.callback = callback;
    }

    /** Progress is measured against this size instead of the sum of the current files. */
    public void manuallySetCalculateSize(long size) {
        manualSize = size;
    }

    public void onProgress() {
        long now = System.currentTimeMillis();
        // Example: calls at 0, 150 and 210 ms send at 0 and 210. Stage events are never throttled
        // and do not move lastProgress.
        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
            lastProgress = now;
            progress("Progress", null);
        }
    }

    public void onFinish(ItemTask item) {
        // A file's end always gets a fresh progress event first and restarts the throttle, so the
        // totals shown already include that file.
        lastProgress = System.currentTimeMillis();
        progress("Progress", null);
        cbFinish(item, ErrorState.Success);
    }

    /** A file's failure; for the job (item null) only a notice, since its end follows on its own. */
    public void onError(ItemTask item, ErrorState errorState) {
        // A job-level state that is not a notice only goes to the log.
        if (item != null || NOTICES.contains(errorState)) {
            cbFinish(item, errorState);
        } else {
            LogUtil.i("CallbackAdapter", "job " + group.base.downloadid + ": " + errorState);
        }
    }

    public void onJobStart() {
        progress("JobStart", null);
    }

    public void onLocalCheck() {
        progress("LocalCheck", null);
    }

    public void onRequestStart() {
        progress("RequestStart", null);
    }

    public void onNetworkLost() {
        progress("NetworkLost", null);
    }

    public void onDownloadRetry(short times) {
        progress("DownloadRetry", times);
    }

    public void onSpaceNotEnough() {
        progress("SpaceNotEnough", null);
    }

    public void onOtherStateCallback(ItemTask item, ErrorState errorState) {
        progress(errorState.name(), null);
    }

    /** The end of a file (item), or of the job or a notice (item null). */
    public void cbFinish(ItemTask item, ErrorState errorState) {
        try {
            if (item != null) {
                taskEvent(item, errorState);
            } else {
                jobEvent(errorState);
            }
        } catch (JSONException e) {
            LogUtil.e("CallbackAdapter", "" + e);
        }
    }

    private void taskEvent(ItemTask item, ErrorState state) throws JSONException {
        // With the filter on, successful files produce no finish event at all.
        if (group.base.callbackFinishFilter && ErrorState.Success == state) {
            return;
        }
        String path = item.downFile.filepath;
        JSONObject json = head(state)
                .put("type", "task")
                .put("filename", path)
                .put("filepath", path)
                .put("finished", ErrorState.Success == state)
                .put("size", item.total())
                .put("bytes", item.bytesRead)
                .put("via", item.via.name())
                .put("httpcode", item.httpCode);
        if (ErrorState.Success != state) {
            // The item's exception message is used when there is one; otherwise the state's desc.
            json.put("error", TextUtils.isEmpty(item.exMsg()) ? state.desc : item.exMsg());
        }
        // RAM mode sends at once with the bytes and skips any batching.
        if (group.base.rammode) {
            json.put("data", item.bytes);
            send(json);
            return;
        }
        int count = group.base.callbackFinishCount;
        long interval = group.base.callbackFinishInterval;
        // Example: with count 3 and interval 1000 ms, the first two events within a second are
        // held and the third sends all three. Nothing flushes on a timer: the interval is checked
        // only when the next file event comes, and jobEvent flushes whatever is left.
        if (count > 0 && interval > 0) {
            synchronized (held) {
                held.add(json);
                if (held.size() < count && System.currentTimeMillis() - lastRelease < interval) {
                    return;
                }
            }
            // Released outside the held lock, so the caller's callback never runs while that lock
            // is held.
            release();
            return;
        }
        send(json);
    }

    private void jobEvent(ErrorState state) throws JSONException {
        // Held file events go out before any job event.
        release();
        boolean end = !NOTICES.contains(state);
        if (end) {
            // The lock makes the end event go out once, even if two threads end the job at the
            // same moment.
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
            }
        }
        long[] sizes = sizes();
        JSONObject json = head(state)
                .put("type", "job")
                .put("filename", end ? DOWNLOAD_END : "")
                .put("filepath", "")
                .put("finished", ErrorState.Success == state)
                .put("success", group.sucCnt.get())
                .put("fail", group.failCnt.get())
                .put("size", sizes[0])
                .put("bytes", sizes[1]);
        if (ErrorState.Success != state) {
            // InvalidParams carries the group's own error text when it has one.
            json.put("error", ErrorState.InvalidParams == state && !TextUtils.isEmpty(group.error) ? group.error : state.desc);
        }
        if (end) {
            // deliver, not send: ended is already true, so send would drop the end event itself.
            deliver(json);
        } else {
            send(json);
        }
    }

    private void release() {
        List<JSONObject> out;
        synchronized (held) {
            out = new ArrayList<>(held);
            held.clear();
            lastRelease = System.currentTimeMillis();
        }
        for (JSONObject json : out) {
            send(json);
        }
    }

    private void progress(String state, Short retry) {
        DownloadJobCallback cb = callback;
        if (cb == null || ended) {
            return;
        }
        try {
            long[] sizes = sizes();
            JSONObject json = new JSONObject()
                    .put("downloadid", group.base.downloadid)
                    .put("client", group.base.client)
                    .put("size", sizes[0])
                    .put("bytes", sizes[1])
                    .put("state", state);
            if (retry != null) {
                // retry is a short; the cast puts it in the JSON as a plain number.
                json.put("retry", (int) retry);
            }
            // Throwable is caught so an exception from the caller's listener never reaches the
            // code that reported the state.
            cb.onProgress(json);
        } catch (Throwable e) {
            LogUtil.e("CallbackAdapter", "onProgress: " + e);
        }
    }

    /** The job's size and bytes so far: finished batches and segments plus the current files. */
    private long[] sizes() {
        // Example: manualSize 0, two files of 100 and 50 bytes with 40 and 50 read, and
        // callbackBytes 0 give {150, 90}; with manualSize 1000 the same files give {1000, 90}.
        long size = manualSize;
        long bytes = group.callbackBytes;
        for (ItemTask task : group.itemTasks) {
            if (manualSize <= 0) {
                size += task.total();
            }
            bytes += task.bytesRead;
        }
        if (group.appendedItemTasks != null) {
            // Appended files add appendedSized to the size even when manualSize is set.
            size += group.appendedSized;
            for (ItemTask task : group.appendedItemTasks) {
                bytes += task.bytesRead;
            }
        }
        return new long[]{size, bytes};
    }

    private JSONObject head(ErrorState state) throws JSONException {
        return new JSONObject()
                .put("downloadid", group.base.downloadid)
                .put("client", group.base.client)
                .put("code", state.code);
    }

    private void send(JSONObject json) {
        if (!ended) {
            deliver(json);
        }
    }

    private void deliver(JSONObject json) {
        DownloadJobCallback cb = callback;
        if (cb == null) {
            return;
        }
        try {
            cb.onFinish(json);
        } catch (Throwable e) {
            LogUtil.e("CallbackAdapter", "onFinish: " + e);
        }
    }
}
