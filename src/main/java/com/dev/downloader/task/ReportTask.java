/*
 * Persists job reports to disk and later uploads them in batches. Each postOn* call builds the
 * JSON for one job state through ReportInfo, saves it with info.save, and then asks the logger
 * worker to schedule a resend. resendAll reads the saved files, posts them as JSON arrays and
 * deletes the ones that were accepted. Errors inside save are caught and logged.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.plugin.PcdnDegradeManager;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTask {

    private static final String TAG = ReportTask.class.getSimpleName();

    public ReportInfo info;

    public ReportTask(ReportInfo reportInfo) {
        info = reportInfo;
    }

    public void postOnStart() {
        save(ReportInfo.State.Start);
    }

    public void postOnEnd() {
        // PcdnDegradeManager drains and unregisters info before the end report is saved; the
        // logger's cleanOnEnd for the group runs after the save.
        if (info != null) {
            PcdnDegradeManager.getInstance().drainAndUnregister(info);
        }
        save(ReportInfo.State.End);
        if (info != null) {
            Worker.getLoggerInstance().cleanOnEnd(info.groupTask);
        }
    }

    public void postOnIng() {
        save(ReportInfo.State.Ing);
    }

    public void postOnAppendCancel(String extraJsonStr) {
        if (info != null) {
            PcdnDegradeManager.getInstance().drainAndUnregister(info);
        }
        save(ReportInfo.State.AppendCancel, extraJsonStr);
    }

    private void save(ReportInfo.State where) {
        save(where, null);
    }

    private void save(ReportInfo.State where, String json) {
        try {
            saveInner(where, json);
            // The resend is scheduled whenever saveInner returns, including its early returns, but
            // not when it throws.
            Worker.getLoggerInstance().delayResendAllReports();
        } catch (Throwable tr) {
            tr.printStackTrace();
            LogUtil.e(TAG, "" + tr);
        }
    }

    private void saveInner(ReportInfo.State where, String json) {
        boolean isPatchType = true;
        boolean reportEnable = true;
        // Without a group task, the report is treated as patch type with reporting on, and no
        // config URL is applied.
        if (info.groupTask != null) {
            isPatchType = !info.groupTask.base.isOtherType() && !info.groupTask.base.isListType();
            ConfigModel3 configModel = ConfigModel3.getInstance(info.project);
            if (configModel != null && configModel.report != null) {
                reportEnable = configModel.report.enable;
                // Config may switch reporting off, and it sets the report URL before getUrl is
                // checked below.
                info.setReportUrlInConfig(configModel.report.url);
            }
        }
        if (!reportEnable) {
            LogUtil.i(TAG, "reportEnable from config is false, report will not send");
            return;
        }
        // Start reports go out only for jobs that are neither other-type nor list-type.
        if (ReportInfo.State.Start == where && !isPatchType) {
            LogUtil.i(TAG, "only patch type job will report when start");
            return;
        }
        // An explicit JSON string, such as the one from postOnAppendCancel, is saved as given;
        // otherwise the state's JSON comes from info.
        if (TextUtils.isEmpty(json)) {
            json = info.getJson2Post(where);
        }
        if (TextUtils.isEmpty(info.getUrl()) || TextUtils.isEmpty(json)) {
            LogUtil.e(TAG, "invalid report info");
            return;
        }
        LogUtil.i(TAG, "save report info - " + json);
        info.save(json, where.code);
    }

    public static void resendAll() {
        File folder = ReportInfo.getFolder(null);
        if (null == folder) {
            LogUtil.e(TAG, "invalid folder");
            return;
        }
        // Only subfolders are scanned, and within them only non-empty files, so files lying in the
        // top folder are ignored.
        File[] monthSubFolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (null == monthSubFolders || 0 >= monthSubFolders.length) {
            LogUtil.i(TAG, "no report sub folders");
            return;
        }
        for (File monthSubFolder : monthSubFolders) {
            File[] allReportFiles = monthSubFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && 0 < pathname.length();
                }
            });

            if (allReportFiles == null || 0 >= allReportFiles.length) {
                LogUtil.i(TAG, "no report files");
                continue;
            }

            // lastPtr counts down the files left in this subfolder, so the final partial batch is
            // also sent.
            int lastPtr = allReportFiles.length;
            JSONArray jsonArray = new JSONArray();
            LinkedList<File> tempFiles = new LinkedList<File>();
            try {
                int ptr = 0;
                String url = null;
                for (File srcFile : allReportFiles) {
                    final BufferedSource source = Okio.buffer(Okio.source(srcFile));
                    final JSONObject jsonObject = new JSONObject(source.readUtf8());
                    source.close();
                    // The URL comes from the first file that has a report_url, and it is kept for
                    // every later batch of the same subfolder.
                    if (TextUtils.isEmpty(url)) {
                        url = jsonObject.optString("report_url");
                    }
                    jsonArray.put(jsonObject);
                    tempFiles.add(srcFile);
                    ptr++;
                    // send in batches of up to 10 reports, and whatever remains at the end
                    if (0 != --lastPtr && 10 > ptr) {
                        continue;
                    }
                    // With 23 files, posts happen after files 10, 20 and 23: ptr hits 10 twice,
                    // then lastPtr reaches 0 with 3 files in the batch.
                    boolean postSuc = false;
                    // Up to three attempts. An IOException leaves the loop instead of counting as
                    // a failed attempt.
                    for (int i = 3; !postSuc && 0 < i; --i) {
                        postSuc = syncResend(url, jsonArray.toString());
                    }
                    // Files are deleted only after a successful post; a failed batch stays on disk
                    // for the next resendAll.
                    if (postSuc) {
                        for (File file : tempFiles) {
                            if (!file.delete()) {
                                LogUtil.e(TAG, "del fail: " + file);
                            }
                        }
                    }
                    ptr = 0;
                    jsonArray = new JSONArray();
                    tempFiles.clear();
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    private static boolean syncResend(String url, String json) throws IOException {
        boolean ret;
        LogUtil.i(TAG, "sync send report url - " + url);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(json)) {
            LogUtil.e(TAG, "invalid url or json");
            ret = false;
        } else {
            Call call = DownloadClient.getClient(null).newCall(newReportRequest(url, json));
            Response response = call.execute();
            ret = response.isSuccessful();
            if (ret) {
                LogUtil.i(TAG, "sync send report suc");
            } else {
                LogUtil.e(TAG, "sync send report fail, " + response);
            }
            response.close();
        }
        return ret;
    }

    private static Request newReportRequest(String url, final String jsonToSend) {
        // The body is a JSON array, which the X-Content-Type header marks; the request is tagged
        // with its URL as a String.
        return new Request.Builder().url(url)
                .addHeader("X-Content-Type", "application/list")
                .post(new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("application/json");
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        sink.writeUtf8(jsonToSend);
                    }
                })
                .tag(String.class, url)
                .build();
    }
}
