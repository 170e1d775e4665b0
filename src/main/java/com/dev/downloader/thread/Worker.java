/*
 * Wraps each of three Android loopers in a Handler singleton that is created on first use: the
 * main looper, and two HandlerThreads that are started when first asked for. handleMessage first
 * offers every message to the registered callbacks in order, and only when none of them consumes
 * it does it act on the two private report messages. The report methods queue ReportTask work on
 * this worker's looper, so all report posting for one worker runs one step at a time on its
 * thread.
 */
package com.dev.downloader.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ReportTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The downloader's three loopers: main (the app's main thread), client (job requests and the
 * app's front/back messages) and logger (log file and reports). Registered callbacks see each
 * message first; they return false so that the next one sees it too.
 */
public class Worker extends Handler {
    private static final int MSG_ING_REPORT = -370;
    private static final int MSG_RESEND_REPORTS = -371;
    private static final int RESEND_DELAY_MS = 5000;
    private static final int ING_DELAY_MS = 10000;

    private static Worker mainInstance;
    private static Worker clientInstance;
    private static Worker loggerInstance;

    /**
     * Copy-on-write, so a callback registered from another thread during a dispatch doesn't
     * disturb the loop in progress; the new callback sees the next message.
     */
    private final List<Handler.Callback> callbacks = new CopyOnWriteArrayList<>();

    private Worker(Looper looper) {
        super(looper);
    }

    public static synchronized Worker getMainInstance() {
        if (mainInstance == null) {
            mainInstance = new Worker(Looper.getMainLooper());
        }
        return mainInstance;
    }

    public static synchronized Worker getClientInstance() {
        if (clientInstance == null) {
            clientInstance = newThreadWorker("orbit-client");
        }
        return clientInstance;
    }

    public static synchronized Worker getLoggerInstance() {
        if (loggerInstance == null) {
            loggerInstance = newThreadWorker("orbit-logger");
        }
        return loggerInstance;
    }

    private static Worker newThreadWorker(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Worker(thread.getLooper());
    }

    public static void registerCallback(Worker worker, Handler.Callback callback) {
        worker.callbacks.add(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        for (Handler.Callback callback : callbacks) {
            // A true return consumes the message, so later callbacks and the built-in report
            // handling never see it.
            if (callback.handleMessage(msg)) {
                return;
            }
        }
        if (MSG_ING_REPORT == msg.what) {
            new ReportTask((ReportInfo) msg.obj).postOnIng();
        } else if (MSG_RESEND_REPORTS == msg.what) {
            ReportTask.resendAll();
        }
    }

    public void saveIngReportDelay(ReportInfo info) {
        saveIngReportDelay(info, ING_DELAY_MS);
    }

    /** A later call for the same report replaces a pending one. */
    public void saveIngReportDelay(ReportInfo info, int delayMs) {
        if (info != null) {
            // Handler.removeMessages with an object matches by identity, so only the pending
            // report of this very ReportInfo is dropped; calls at 0 s and 4 s with the default 10
            // s delay leave one report, at 14 s.
            removeMessages(MSG_ING_REPORT, info);
            sendMessageDelayed(obtainMessage(MSG_ING_REPORT, info), delayMs);
        }
    }

    public void saveIngReport(ReportInfo info) {
        saveIngReportDelay(info, 0);
    }

    public void reportOnStart(final ReportInfo info) {
        if (info != null) {
            post(() -> new ReportTask(info).postOnStart());
        }
    }

    public void reportOnEnd(final ReportInfo info) {
        if (info != null) {
            // Drops a pending in-progress report of this job, so none is posted after its end
            // report.
            removeMessages(MSG_ING_REPORT, info);
            post(() -> new ReportTask(info).postOnEnd());
        }
    }

    /** The snapshot is taken now, before the group resets its counters. */
    public void reportOnAc(final ReportInfo info) {
        if (info != null) {
            // The JSON is built here on the caller's thread, not in the posted task, so it holds
            // the values as they are at the call.
            final String json = info.getJson2Post(ReportInfo.State.AppendCancel);
            post(() -> new ReportTask(info).postOnAppendCancel(json));
        }
    }

    /** Once its end report is saved, the group lets go of its items. */
    public void cleanOnEnd(final GroupTask groupTask) {
        if (groupTask != null) {
            // Runs at once on the caller's thread; it is not posted to the looper.
            groupTask.clean();
        }
    }

    public void delayResendAllReports() {
        // Removing first makes repeated calls push the resend out: only the last call within 5 s
        // leads to a resend, 5 s after it.
        removeMessages(MSG_RESEND_REPORTS);
        sendEmptyMessageDelayed(MSG_RESEND_REPORTS, RESEND_DELAY_MS);
    }
}
