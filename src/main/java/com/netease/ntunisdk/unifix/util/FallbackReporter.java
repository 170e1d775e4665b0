/*
 * Reports a fallback outcome, either download executed or cancelled, to the post_url_path
 * endpoint, and keeps undelivered reports on disk so they can be sent again. reportExecuted and
 * reportAndCancel each build a FallbackReportData and hand it to reportFallbackOnly on a new
 * thread; that method posts once and writes nothing to disk. prepareFallbackReport builds the same
 * request JSON but saves it under getReportDir, names the file by the MD5 of the JSON, and returns
 * a PendingReport. retryFailedFallbackReport later replays every file in that directory and
 * deletes a file only after the server answers with code 200.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.model.FallbackReportData;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import java.io.File;

import org.json.JSONObject;

/**
 * 回退原始修复流程的统计上报工具
 * 无论用户执行下载回退还是直接取消，都需要上报服务端
 */
public class FallbackReporter {
    public static final String TAG = "FallbackReporter";
    /** 回退上报动作：已执行下载 */
    public static final int TYPE_EXECUTED = 0;
    /** 回退上报动作：已取消 */
    public static final int TYPE_CANCELLED = 1;
    /**
     * getReportDir and retryFailedFallbackReport both resolve this subdirectory of the UniFix data
     * dir, so a rename has to be made in both places.
     */
    public static final String DIR_NAME = "fallback_report";

    /** 回退上报的落盘目录，不存在时创建 */
    public static File getReportDir(Context ctx) {
        File dir = new File(UniFixDataFiles.getUfDataDir(ctx), DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static PendingReport prepareFallbackReport(Context ctx, FallbackReportData data) {
        try {
            // The target version is new_apk_version_code if it is set, otherwise
            // new_full_apk_version_code, otherwise 0. The inner read supplies the default for the
            // outer read.
            int newVersionCode = ShareFunc.getPropInt("new_apk_version_code", ShareFunc.getPropInt("new_full_apk_version_code", 0));
            String hashStr = VerifyInfoUtils.getConfigInfo(ctx);
            // This uses the same argument list as reportFallbackOnly, so a saved file holds
            // exactly the body the network-only path would post.
            String json = PostRequestHelper.getInstance().getRequestJson(ctx, hashStr, 10, newVersionCode, -1, Boolean.FALSE, -1, data);
            File dir = getReportDir(ctx);
            String fileName = UniFixDataFiles.md5String(json);
            // Because the file name is the MD5 of the JSON, an identical report overwrites its
            // earlier file instead of adding another. An empty digest means nothing is saved, and
            // PendingReport then carries a null file.
            File saveFile = TextUtils.isEmpty(fileName) ? null : new File(dir, fileName);
            // 落盘的上报由 retryFailedFallbackReport 重试
            if (saveFile != null) UniFixDataFiles.writeFileString(saveFile.getAbsolutePath(), json);
            // The URL is read from post_url_path at this moment, with "" when the property is
            // unset. The retry path reads the property again at retry time.
            return new PendingReport(ShareFunc.getPropStr("post_url_path", ""), json, saveFile);
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("prepareFallbackReport error: "), TAG);
            // Null tells the caller that nothing was prepared. Any Throwable thrown in the block
            // above ends up here.
            return null;
        }
    }

    /**
     * 上报回退取消
     */
    public static void reportAndCancel(Context ctx, int diffDownloadCode, int patchCode) {
        try {
            // The application context is taken before the thread starts, so the thread does not
            // keep the Context that was passed in.
            Context appCtx = ctx.getApplicationContext();
            FallbackReportData data = new FallbackReportData(diffDownloadCode, TYPE_CANCELLED, patchCode);
            new Thread(() -> {
                try {
                    reportFallbackOnly(appCtx, data);
                } catch (Throwable t) {
                    ThrowableLogger.logThrowable(t, new StringBuilder("reportAndCancel thread error: "), TAG);
                }
            }).start();
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("reportAndCancel error: "), TAG);
        }
    }

    /**
     * 上报回退执行
     */
    public static void reportExecuted(Context ctx, int diffDownloadCode, int patchCode) {
        try {
            Context appCtx = ctx.getApplicationContext();
            // This works the same way as reportAndCancel, except the data carries TYPE_EXECUTED.
            FallbackReportData data = new FallbackReportData(diffDownloadCode, TYPE_EXECUTED, patchCode);
            new Thread(() -> {
                try {
                    reportFallbackOnly(appCtx, data);
                } catch (Throwable t) {
                    ThrowableLogger.logThrowable(t, new StringBuilder("reportExecuted thread error: "), TAG);
                }
            }).start();
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("reportExecuted error: "), TAG);
        }
    }

    /**
     * 回退上报的“仅网络上报”链路，不落盘。
     */
    public static void reportFallbackOnly(Context ctx, FallbackReportData data) {
        try {
            int newVersionCode = ShareFunc.getPropInt("new_apk_version_code", ShareFunc.getPropInt("new_full_apk_version_code", 0));
            String hashStr = VerifyInfoUtils.getConfigInfo(ctx);
            String json = PostRequestHelper.getInstance().getRequestJson(ctx, hashStr, 10, newVersionCode, -1, Boolean.FALSE, -1, data);
            // The reply is ignored and nothing is saved, so a failed post on this path is not
            // retried. Only reports saved by prepareFallbackReport are replayed.
            HttpUtils.sendPostData(ShareFunc.getPropStr("post_url_path", ""), json, null);
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("reportFallbackOnly error: "), TAG);
        }
    }

    /**
     * 重试所有上次未能成功上报的回退记录
     */
    public static void retryFailedFallbackReport(Context ctx) {
        try {
            File dir = new File(UniFixDataFiles.getUfDataDir(ctx), DIR_NAME);
            // getReportDir is not used here, so a missing directory is not created; its absence
            // just means nothing is pending.
            if (!dir.exists()) return;
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return;
            String postUrl = ShareFunc.getPropStr("post_url_path", "");
            for (File f : files) {
                try {
                    String json = UniFixDataFiles.readFileString(f.getAbsolutePath());
                    if (TextUtils.isEmpty(json)) {
                        // An empty file can never be sent, so it is deleted and skipped.
                        f.delete();
                        continue;
                    }
                    String result = HttpUtils.sendPostData(postUrl, json, null);
                    UniFixLog.debug(TAG, "retryFailedFallbackReport result: " + result);
                    // An empty reply or "-1" counts as failure and keeps the file. Any other reply
                    // must parse as JSON with code 200 before the file is deleted; for example,
                    // {"code":500} keeps it.
                    if (!TextUtils.isEmpty(result) && !"-1".equals(result)) {
                        JSONObject jo = new JSONObject(result);
                        if (jo.optInt("code") == 200) {
                            UniFixLog.debug(TAG, "retryFailedFallbackReport deleted: " + f.delete());
                        }
                    }
                } catch (Throwable t2) {
                    // A failure on one file, such as a reply that is not JSON, is logged and the
                    // loop moves on. That file stays on disk for the next retry.
                    UniFixLog.error(TAG, "retryFailedFallbackReport file=" + f.getName() + " error: " + t2.getMessage());
                }
            }
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("retryFailedFallbackReport error: "), TAG);
        }
    }
}
