/*
 * Gathers a job's counters and turns them into report snapshots saved as JSON files. The GroupTask
 * and its items update the fields while the job runs. getJson2Post reads them, together with the
 * shared HTTP DNS logs and the group's counts, into one JSON text, and save writes that text to
 * one file per stage. markEndReported fixes the final status before the end snapshot is built.
 * Counters touched from many threads are atomic, while segments, batches and startTime are plain
 * fields.
 */
package com.dev.downloader.model;

import android.content.Context;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job's report: snapshots at its start, while it runs, at its end and at an append cancel. Each
 * is saved as a JSON file under &lt;files&gt;/orbit_report/&lt;yyyyMM&gt;/ (its "report_url"
 * says where it goes) until ReportTask.resendAll has posted it.
 */
public class ReportInfo {
    public enum State {
        /**
         * The code is the stage's number in saved file names.
         */
        Start(0), Ing(1), End(2), AppendCancel(3);

        public final int code;

        State(int code) {
            this.code = code;
        }
    }

    /** Bytes fetched per CDN host. */
    public static class CdnStatistics {
        final Map<String, AtomicLong> sizes = new ConcurrentHashMap<>();

        public void markSize(String host, long size) {
            sizes.computeIfAbsent(host, k -> new AtomicLong()).addAndGet(size);
        }
    }

    /**
     * Read once into a local in each method; when it is null, the group's counts are left out.
     */
    public volatile GroupTask groupTask;
    public final String project;
    private final String type;
    private final String downloadid;
    private final String orbitId;
    /**
     * Stays Ready until markEndReported sets the end state, unless another state was set first.
     */
    public volatile int status = ErrorState.Ready.code;
    public int localCheckCnt;
    public int localCheckTime;
    public short dl_retry;
    public int app_switch;
    public int network_switch;
    public final CdnStatistics cdnStatistics = new CdnStatistics();
    public volatile boolean pcdnDegraded;
    private final AtomicInteger pcdnCount = new AtomicInteger();
    private final AtomicInteger appended = new AtomicInteger();
    private final AtomicInteger appendedSuc = new AtomicInteger();
    private int segments;
    private int batches;
    private long startTime;
    private boolean endReported;
    private String reportUrl = "";

    private ReportInfo(GroupTask groupTask, String type) {
        this.groupTask = groupTask;
        this.type = type;
        project = groupTask.base.projectid;
        downloadid = groupTask.base.downloadid;
        orbitId = String.valueOf(groupTask.orbitId);
    }

    /** The report of a group; the group's first items count toward it too. */
    public static ReportInfo newInstance(GroupTask groupTask, String type) {
        ReportInfo info = new ReportInfo(groupTask, type);
        // Only the items present at this moment get this report; items added to the group later
        // are not set here.
        for (ItemTask task : groupTask.itemTasks) {
            task.groupReport = info;
        }
        return info;
    }

    public static File getFolder(Context context) {
        // Falls back to the context held by ContextRef when none is passed. The result is null
        // when neither exists, and save then does nothing.
        Context ctx = context != null ? context : ContextRef.getInstance(null).get();
        return ctx == null ? null : new File(ctx.getFilesDir(), "orbit_report");
    }

    public void markStartIf() {
        // Only the first call sets it; a start_time of 0 in a snapshot means the job never
        // started.
        if (0 == startTime) {
            startTime = System.currentTimeMillis();
        }
    }

    /** The job has ended: its status becomes its end state unless it was canceled or refused. */
    public void markEndReported() {
        endReported = true;
        GroupTask g = groupTask;
        if (g != null && ErrorState.Ready.code == status) {
            // Example: a Ready job with 0 failures becomes Success, and one with 2 failures
            // becomes JobFailDone. A status set earlier, such as a cancel, is kept.
            status = g.failCnt.get() == 0 ? ErrorState.Success.code : ErrorState.JobFailDone.code;
        }
    }

    public void appendSegment() {
        segments++;
    }

    public void appendOne(ItemTask task) {
        appended.incrementAndGet();
        // A task state of 0 counts as a success.
        if (0 == task.state) {
            appendedSuc.incrementAndGet();
        }
    }

    public void appendBatch() {
        batches++;
    }

    public void resetOnAppendCancel() {
        // batches is not reset, so it keeps counting across append cancels.
        appended.set(0);
        appendedSuc.set(0);
        segments = 0;
    }

    public void setReportUrlInConfig(String url) {
        reportUrl = url == null ? "" : url;
    }

    public String getUrl() {
        return reportUrl;
    }

    public void incrPcdnCount() {
        pcdnCount.incrementAndGet();
    }

    public String getJson2Post(State where) {
        try {
            // The HTTP DNS logs are shared by all jobs, so each snapshot carries the latest
            // entries, whichever job made them. JSONArray copies the queues at this moment.
            JSONObject json = new JSONObject()
                    .put("report_url", reportUrl)
                    .put("project", project)
                    .put("downloadid", downloadid)
                    .put("orbitid", orbitId)
                    .put("type", type)
                    .put("where", where.name())
                    .put("status", status)
                    .put("end_reported", endReported)
                    .put("start_time", startTime)
                    .put("local_check_cnt", localCheckCnt)
                    .put("local_check_time", localCheckTime)
                    .put("dl_retry", dl_retry)
                    .put("app_switch", app_switch)
                    .put("network_switch", network_switch)
                    .put("pcdn_count", pcdnCount.get())
                    .put("pcdn_degraded", pcdnDegraded)
                    .put("segments", segments)
                    .put("batches", batches)
                    .put("appended", appended.get())
                    .put("appended_suc", appendedSuc.get())
                    .put("cdn", numbers(cdnStatistics.sizes))
                    .put("httpdns", new JSONArray(DnsRecords.RECORDS))
                    .put("httpdns_fail", new JSONArray(HttpDnsFailure.getInstance().failures));
            GroupTask g = groupTask;
            // Without a group, only the job's own counters are written.
            if (g != null) {
                json.put("files", g.itemTasks.size())
                        .put("finish", g.finishCnt.get())
                        .put("success", g.sucCnt.get())
                        .put("fail", g.failCnt.get())
                        .put("bytes", g.callbackBytesTransfer)
                        .put("time", g.timeConsumed)
                        .put("speed", g.speed)
                        .put("network_errors", numbers(g.ner.counts));
            }
            return json.toString();
        } catch (JSONException e) {
            // On a JSON error the failure is logged and null is returned, so callers must check
            // the result before saving it.
            LogUtil.e("ReportInfo", "" + e);
            return null;
        }
    }

    /** Saves the snapshot of a stage; a job keeps one file per stage, the newest. */
    public void save(String json, int stateCode) {
        File folder = getFolder(null);
        if (folder == null) {
            return;
        }
        // The folder is named by the current year and month in yyyyMM form.
        File month = new File(folder, new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()));
        if (!month.isDirectory() && !month.mkdirs()) {
            LogUtil.e("ReportInfo", "cannot make " + month);
            return;
        }
        // Files are named orbitId_stateCode.json, so a later save of the same stage overwrites the
        // earlier one. A stage saved in a new month lands in that month's folder instead.
        try (BufferedSink sink = Okio.buffer(Okio.sink(new File(month, orbitId + "_" + stateCode + ".json")))) {
            sink.writeUtf8(json);
        } catch (IOException e) {
            LogUtil.e("ReportInfo", "" + e);
        }
    }

    /**
     * Turns counters such as AtomicLong and AtomicInteger into plain long values under the same
     * keys.
     */
    private static JSONObject numbers(Map<String, ? extends Number> map) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ? extends Number> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue().longValue());
        }
        return out;
    }
}
