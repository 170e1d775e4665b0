/*
 * Holds process-wide timing and outcome state for two update flows, apk and so, in static volatile
 * fields that are written one at a time with no lock over the group. The apk flow calls
 * markDownloadStart, markDownloadEnd, startPatch, endPatch and finally endFullUpdate, which fills
 * in any missing end times and posts through PostRequestHelper. The so flow calls
 * markParseStartPlaceholder, markParseFinished, soDownloadStart, markDownloadSuccess,
 * markSoHandleStart, markHandleSuccess and finally endSoUpdate, which reports through SoFixUtils.
 * The getters derive stage labels and durations from these fields.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;

public class TimeStatistics {
    public static final String TAG = "TimeStatisticsUtil";
    /**
     * Timestamps are epoch milliseconds from System.currentTimeMillis. A value of 0 means the
     * stage was not started or the run was reset.
     */
    public static volatile long downloadStartTime;
    public static volatile long downloadEndTime;
    public static volatile long patchStartTime;
    public static volatile long patchEndTime;
    public static volatile long fullEndTime;
    public static volatile long targetVerCode;
    public static volatile String targetVerName;
    /**
     * fullSuccess and onlyDownload are written only by endFullUpdate and cleared by resetFull.
     */
    public static volatile boolean fullSuccess;
    public static volatile boolean onlyDownload;
    public static volatile int diffDownloadCode;
    public static volatile int patchResultCode;
    public static volatile boolean isFullApk;
    /**
     * These are the so-flow timestamps and follow the same rule: 0 means unset.
     */
    public static volatile long soParseStartTime;
    public static volatile long soParseEndTime;
    public static volatile long soDownloadStartTime;
    public static volatile long soDownloadEndTime;
    public static volatile long soHandleStartTime;
    public static volatile long soHandleEndTime;
    public static volatile long targetSoVerCode;
    public static volatile String targetSoVerName;
    /**
     * These are the so-flow stage results, which getSoStatus reads in parse, download, handle
     * order.
     */
    public static volatile boolean parseSuccess;
    public static volatile boolean downloadSuccess;
    public static volatile boolean handleSuccess;
    public static volatile boolean soUpdateSuccess;

    public static boolean isOnlyDownload() {
        return onlyDownload;
    }

    public static boolean isFullSuccess() {
        return fullSuccess;
    }

    public static boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public static boolean isHandleSuccess() {
        return handleSuccess;
    }

    public static boolean isParseSuccess() {
        return parseSuccess;
    }

    public static boolean isSoUpdateSuccess() {
        return soUpdateSuccess;
    }

    /**
     * This also overwrites patchResultCode, the same field setPatchResultCode writes.
     */
    public static void endPatch(int patchResultCode) {
        patchEndTime = System.currentTimeMillis();
        TimeStatistics.patchResultCode = patchResultCode;
    }

    public static void startPatch() {
        patchStartTime = System.currentTimeMillis();
    }

    /**
     * Only apk-flow fields are cleared; so-flow fields are kept. markDownloadStart calls this.
     */
    public static void resetFull() {
        downloadStartTime = 0L;
        downloadEndTime = 0L;
        patchStartTime = 0L;
        patchEndTime = 0L;
        fullEndTime = 0L;
        targetVerCode = 0L;
        targetVerName = null;
        fullSuccess = false;
        onlyDownload = false;
        diffDownloadCode = 0;
        patchResultCode = 0;
        isFullApk = false;
    }

    /**
     * Only so-flow fields are cleared. markParseStartPlaceholder calls this at the start of each
     * so run.
     */
    public static void resetSo() {
        soParseStartTime = 0L;
        soParseEndTime = 0L;
        soDownloadStartTime = 0L;
        soDownloadEndTime = 0L;
        soHandleStartTime = 0L;
        soHandleEndTime = 0L;
        targetSoVerCode = 0L;
        targetSoVerName = null;
        parseSuccess = false;
        downloadSuccess = false;
        handleSuccess = false;
        soUpdateSuccess = false;
    }

    public static void setDiffDownloadCode(int diffDownloadCode) {
        TimeStatistics.diffDownloadCode = diffDownloadCode;
    }

    public static void setPatchResultCode(int patchResultCode) {
        TimeStatistics.patchResultCode = patchResultCode;
    }

    public static String getSoStatus() {
        String stageType;
        // The first stage not marked successful is the one named. For example, parse true and
        // download false gives "download" whatever handleSuccess holds. With for_so_fix_version 3
        // and new_so_version_code 5 the result is "so_3_5_download".
        if (!parseSuccess) {
            stageType = "parse";
        } else if (!downloadSuccess) {
            stageType = "download";
        } else if (!handleSuccess) {
            stageType = "handle";
        } else {
            stageType = "ok";
        }

        return "so_" + ShareFunc.getPropInt("for_so_fix_version", 0) + "_" + ShareFunc.getPropInt("new_so_version_code", 0) + "_" + stageType;
    }

    /**
     * This writes the so-flow download end time and the so-flow downloadSuccess flag, not any
     * apk-flow field.
     */
    public static void markDownloadSuccess(boolean downloadSuccess) {
        soDownloadEndTime = System.currentTimeMillis();
        TimeStatistics.downloadSuccess = downloadSuccess;
    }

    public static void soDownloadStart() {
        soDownloadStartTime = System.currentTimeMillis();
    }

    public static void markHandleSuccess(boolean handleSuccess) {
        soHandleEndTime = System.currentTimeMillis();
        TimeStatistics.handleSuccess = handleSuccess;
    }

    public static void markSoHandleStart() {
        soHandleStartTime = System.currentTimeMillis();
    }

    public static void markParseFinished(boolean parseSuccess) {
        soParseEndTime = System.currentTimeMillis();
        TimeStatistics.parseSuccess = parseSuccess;
    }

    /**
     * This starts the so flow and calls resetSo first, so it must come before every other so mark.
     */
    public static void markParseStartPlaceholder(long targetSoVerCode, String targetSoVerName) {
        UniFixLog.debug("TimeStatisticsUtil", "soParseStart -> targetSoVerCode: " + targetSoVerCode + "  , targetSoVerName: " + targetSoVerName);
        resetSo();
        soParseStartTime = System.currentTimeMillis();
        TimeStatistics.targetSoVerCode = targetSoVerCode;
        TimeStatistics.targetSoVerName = targetSoVerName;
    }

    public static void endSoUpdate(Context context, boolean isSuccess) {
        long now = System.currentTimeMillis();
        // A stage that started but never got an end mark (end <= start) is closed at now, so its
        // duration runs to the end of the update. A stage that was never started is set to 0 and
        // 0, so its duration reads 0.
        if (soParseStartTime > 0L) {
            if (soParseEndTime <= soParseStartTime) soParseEndTime = now;

        } else {
            soParseStartTime = 0L;
            soParseEndTime = 0L;
        }

        if (soDownloadStartTime > 0L) {
            if (soDownloadEndTime <= soDownloadStartTime) soDownloadEndTime = now;

        } else {
            soDownloadStartTime = 0L;
            soDownloadEndTime = 0L;
        }

        if (soHandleStartTime > 0L) {
            if (soHandleEndTime <= soHandleStartTime) soHandleEndTime = now;

        } else {
            soHandleStartTime = 0L;
            soHandleEndTime = 0L;
        }

        // soUpdateSuccess is the caller's verdict and is stored apart from the three stage flags;
        // getSoStatus does not read it.
        soUpdateSuccess = isSuccess;
        UniFixLog.info("TimeStatisticsUtil", "soUpdateEnd -> isSuccess: " + isSuccess + ", parseSuccess: " + parseSuccess + ", downloadSuccess: " + downloadSuccess + ", handleSuccess: " + handleSuccess);
        // The report uses the current and new so versions from ShareFunc, not targetSoVerCode.
        SoFixUtils.reportSoStatus(context, 9, ShareFunc.getPropInt("current_so_version", 0), ShareFunc.getPropInt("new_so_version_code", 0), -1, -1);
    }

    /**
     * Both the apk-flow download end time and diffDownloadCode are set here, overwriting any
     * earlier setDiffDownloadCode value.
     */
    public static void markDownloadEnd(int downloadCode) {
        downloadEndTime = System.currentTimeMillis();
        diffDownloadCode = downloadCode;
    }

    /**
     * Entry point of the apk flow. resetFull wipes the previous run, so this must come before
     * markDownloadEnd, startPatch and endPatch.
     */
    public static void markDownloadStart(long targetVerCode, String targetVerName, boolean isFullApk) {
        UniFixLog.debug("TimeStatisticsUtil", "downloadStart -> targetVerCode: " + targetVerCode + "  , targetVerName: " + targetVerName + "  , isFullApk: " + isFullApk);
        resetFull();
        downloadStartTime = System.currentTimeMillis();
        TimeStatistics.targetVerCode = targetVerCode;
        TimeStatistics.targetVerName = targetVerName;
        TimeStatistics.isFullApk = isFullApk;
    }

    /**
     * Unlike getSoStatus, this reads no per-stage success flag. Once patchStartTime is set the
     * stage is "patch", even if patching ended.
     */
    public static String getFullStatus() {
        String stageType;
        if (fullSuccess) {
            stageType = "ok";
        } else if (patchStartTime > 0L) {
            stageType = "patch";
        } else {
            stageType = "download";
        }

        return "full_" + ShareFunc.getPropInt("base_version_code", 0) + "_" + ShareFunc.getPropInt("new_apk_version_code", 0) + "_" + stageType;
    }

    /**
     * onlyDownload copies isFullApk as set by markDownloadStart. Any Throwable, including one from
     * sending the request, is logged and does not reach the caller.
     */
    public static void endFullUpdate(Context context, boolean isSuccess) {
        try {
            long now = System.currentTimeMillis();
            if (downloadStartTime > 0L) {
                // This follows the same closing rule as endSoUpdate. For example, start 1000, no
                // end mark and now 4000 give downloadEndTime 4000, a download of 3000 ms.
                if (downloadEndTime <= downloadStartTime) downloadEndTime = now;

            } else {
                downloadStartTime = 0L;
                downloadEndTime = 0L;
            }

            if (patchStartTime > 0L) {
                if (patchEndTime <= patchStartTime) patchEndTime = now;

            } else {
                patchStartTime = 0L;
                patchEndTime = 0L;
            }

            // fullEndTime is set only here, so once the update has ended getTotalFullDuration
            // measures up to this point.
            fullEndTime = now;
            fullSuccess = isSuccess;
            onlyDownload = isFullApk;
            UniFixLog.info("TimeStatisticsUtil", "fullUpdateEnd -> isSuccess: " + isSuccess + ", onlyDownload: " + onlyDownload + ", diffDownloadCode: " + diffDownloadCode + ", patchResultCode: " + patchResultCode);
            PostRequestHelper.getInstance().sendPostRequest(context, ShareFunc.getPropStr("post_url_path", ""), 11, ShareFunc.getPropInt("new_apk_version_code", 0));
        } catch (Throwable t) {
            UniFixErrorLogger.logError("fullUpdateEnd -> t: ", t, "TimeStatisticsUtil");
        }
    }

    public static long getTotalFullDuration() {
        // Before markDownloadStart nothing has been measured, so 0 is returned.
        if (downloadStartTime == 0L) return 0L;

        long endTime;
        // The latest end mark that is set is used: full end, then patch end, then download end.
        // For example, start 1000, patchEnd 5000 and fullEnd 0 give 4000; after endFullUpdate at
        // 6000 the result is 5000.
        if (fullEndTime != 0L) {
            endTime = fullEndTime;
        } else if (patchEndTime != 0L) {
            endTime = patchEndTime;
        } else {
            endTime = downloadEndTime;
        }

        return endTime - downloadStartTime;
    }

    public static int getDiffDownloadCode() {
        return diffDownloadCode;
    }

    public static long getDownloadEndTime() {
        return downloadEndTime;
    }

    public static long getDownloadStartTime() {
        return downloadStartTime;
    }

    public static long getDownloadDuration() {
        // The result is a real duration only once markDownloadEnd or endFullUpdate has set the end
        // time. Before that the end time is still 0.
        return downloadStartTime > 0L ? downloadEndTime - downloadStartTime : 0L;
    }

    public static long getPatchEndTime() {
        return patchEndTime;
    }

    public static int getPatchResultCode() {
        return patchResultCode;
    }

    public static long getPatchStartTime() {
        return patchStartTime;
    }

    public static long getPatchDuration() {
        return patchStartTime > 0L ? patchEndTime - patchStartTime : 0L;
    }

    public static long getSoTotalDuration() {
        // This follows the same pattern as getTotalFullDuration, ending at handle end, otherwise
        // download end, otherwise parse end. The so flow has no separate overall end time.
        if (soParseStartTime == 0L) return 0L;

        long endTime;
        if (soHandleEndTime != 0L) {
            endTime = soHandleEndTime;
        } else if (soDownloadEndTime != 0L) {
            endTime = soDownloadEndTime;
        } else {
            endTime = soParseEndTime;
        }

        return endTime - soParseStartTime;
    }

    public static long getSoDownloadEndTime() {
        return soDownloadEndTime;
    }

    public static long getSoDownloadStartTime() {
        return soDownloadStartTime;
    }

    public static long getSoDownloadDuration() {
        return soDownloadStartTime > 0L ? soDownloadEndTime - soDownloadStartTime : 0L;
    }

    public static long getSoHandleEndTime() {
        return soHandleEndTime;
    }

    public static long getSoHandleStartTime() {
        return soHandleStartTime;
    }

    public static long getSoHandleDuration() {
        return soHandleStartTime > 0L ? soHandleEndTime - soHandleStartTime : 0L;
    }

    public static long getSoParseEndTime() {
        return soParseEndTime;
    }

    public static long getSoParseStartTime() {
        return soParseStartTime;
    }

    public static long getSoParseDuration() {
        return soParseStartTime > 0L ? soParseEndTime - soParseStartTime : 0L;
    }
}
