/*
 * Exits the process after a declined update, first persisting what the next start needs. launch
 * writes the .so exit record, then prepares the report and sends it on a side thread for at most
 * REPORT_WAIT_MS, then exits. At the next start prepareFallback reads the record and
 * finishFallback removes it, so prepareFallback must run first.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.model.FallbackReportData;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import org.json.JSONObject;

import java.io.File;

/**
 * Leaves the app after the player turned down an update that the game cannot run without.
 * The decline must still reach the server though the process ends at once:
 * <ul>
 *   <li>a fallback report (FallbackReportData) is saved by FallbackReporter before it is sent, so
 *   FallbackReporter.retryFailedFallbackReport sends it at the next start if this send fails;</li>
 *   <li>a declined .so update is written to uf_data/fallback_exit.info; at the next start
 *   prepareFallback sends its status report (8, not updated because declined) and finishFallback
 *   deletes the record.</li>
 * </ul>
 */
public class FallbackLauncher {
    public static final String TAG = "FallbackLauncher";
    public static final String EXIT_RECORD = "fallback_exit.info";
    /** How long the exit waits for the fallback report. */
    public static final long REPORT_WAIT_MS = 3000L;

    /**
     * @param hardExit   finish all the app's Activities before the process ends
     * @param isSo       the declined update carries a .so update
     * @param reportData the fallback report of this decline, or null
     */
    public static void launch(Context context, boolean hardExit, boolean isSo, FallbackReportData reportData) {
        UniFixLog.info(TAG, "launch: hardExit=" + hardExit + " isSo=" + isSo + " report=" + (reportData != null));
        try {
            // The record keeps the versions the decline went from and to, read now because the
            // next start reports them after this process is gone.
            if (isSo) {
                JSONObject record = new JSONObject();
                record.put("so_from", ShareFunc.getPropInt("current_so_version", 0));
                record.put("so_to", ShareFunc.getPropInt("new_so_version_code", 0));
                record.put("time", System.currentTimeMillis());
                // The record is written before the report is prepared. An exception while writing
                // it skips the report but not the exit.
                UniFixDataFiles.writeFileString(exitRecord(context).getAbsolutePath(), record.toString());
            }
            if (reportData != null) {
                final PendingReport pending = FallbackReporter.prepareFallbackReport(context, reportData);
                if (pending != null) {
                    // The send runs on its own thread so the wait can be capped. If it is still
                    // running after the join, the exit below ends it and the saved report is left
                    // for the retry at the next start.
                    Thread sender = new Thread(() -> pending.reportPending(TAG));
                    sender.start();
                    // join returns as soon as the send finishes, so the exit waits anywhere from 0
                    // to 3000 ms.
                    sender.join(REPORT_WAIT_MS);
                }
            }
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("launch e: "), TAG);
        }
        if (hardExit) {
            UniFixUtils.requireHardExit();
        }
        // The process exits on every path, including after an exception above.
        UniFixUtils.exitProcess(context);
    }

    /** Sends the status report of a .so update declined at the last exit, if one is recorded. */
    public static void prepareFallback(Context context) {
        try {
            File record = exitRecord(context);
            if (!record.exists()) {
                return;
            }
            // An unreadable or non-JSON record throws into the catch, and nothing is sent. The
            // record stays until finishFallback removes it.
            JSONObject json = new JSONObject(UniFixDataFiles.readFileString(record.getAbsolutePath()));
            UniFixLog.info(TAG, "prepareFallback: report declined so update " + json);
            SoFixUtils.reportSoStatusAsync(context, 8, json.optInt("so_from"), json.optInt("so_to"), -1, -1, 2);
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("prepareFallback e: "), TAG);
        }
    }

    /** Deletes the record of the last exit. */
    public static void finishFallback(Context context) {
        File record = exitRecord(context);
        // A failed delete is only logged, so the same decline is reported again at the next start.
        if (record.exists() && !record.delete()) {
            UniFixLog.error(TAG, "finishFallback: cannot delete " + record);
        }
    }

    static File exitRecord(Context context) {
        return new File(UniFixDataFiles.getUfDataDir(context), EXIT_RECORD);
    }
}
