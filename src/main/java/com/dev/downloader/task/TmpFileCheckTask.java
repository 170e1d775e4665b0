/*
 * Reports and clears leftover temporary download data for a client. queryAsync rebuilds the job's
 * file list from its JSON and answers through the callback with total size, counted bytes and a
 * progress ratio, all on the calling thread. cleanAsync deletes temporary files on the shared
 * executor and then calls back.
 */
package com.dev.downloader.task;

import com.dev.downloader.adapter.ConfigCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.exception.InvalidParamException;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.thread.CommonThreads;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.json.JSONObject;

public class TmpFileCheckTask {

    private static final String TAG = "TmpFileCheckTask";

    public static void queryAsync(JSONObject jsonObject, String downloadid, String client, DownloadJobCallback callback) {
        BaseModel base = BaseModel.newInstance(jsonObject);
        // RAM and merge modes are refused with InvalidParams before any file is looked at.
        if (base.rammode || base.mergemode || base.mergefileblock) {
            ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadQueryTmp", client,
                    "code", ErrorState.InvalidParams,
                    "error", "rammode/mergemode/mergefileblock unsupported in downloadQueryTmp");
            return;
        }
        List<DownFile> downFileList = null;
        try {
            downFileList = DownFile.newInstances(base, jsonObject);
        } catch (InvalidParamException e) {
            // Invalid parameters leave the list null, so the callback reports 0 bytes, a total of
            // 0 and progress 0.
            e.printStackTrace();
        }
        long total_size = 0L;
        long bytes = 0L;
        if (downFileList != null) {
            for (DownFile downFile : downFileList) {
                boolean isPatchType = !base.isrenew && !downFile.isListType() && !base.rammode;
                total_size += downFile.size();
                // Finished patch-type files count in full. Anything else counts 95 percent of its
                // tmp length, truncated back to long by the compound assignment, so 333 bytes adds
                // 316.
                if (!isPatchType || !downFile.dlFinished()) {
                    // 临时文件可能还在写入，略作保守计算进度
                    bytes += (double) downFile.tmpFileLength() * 0.95d;
                } else {
                    bytes += downFile.size();
                }
            }
        }
        // Two 1000-byte files, one finished and one with 400 tmp bytes, give bytes 1380, and
        // 1380/2000 = 0.69 is passed to Untitles.get4. A total of zero gives 0 instead of a
        // division.
        ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadQueryTmp", client,
                "total_size", total_size,
                "bytes", bytes,
                "progress", 0L == total_size ? 0d : Untitles.get4(((double) bytes) / total_size));
    }

    public static void cleanAsync(final String downloadid, final String client, final DownloadJobCallback callback) {
        CommonThreads.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                delTmp(client);
                // The callback fires after the deletion, whatever its results were.
                ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadCleanTmp", client);
            }
        });
    }

    private static void delTmp(String client) {
        // Nothing is deleted for a client that has no tmp dir setting.
        if (!GlobalOptions.useTmpDir(client)) {
            LogUtil.e(TAG, "no tmp dir set for client:" + client);
            return;
        }
        // Both the external and the internal root are cleaned, and either one may be null or
        // missing.
        File[] tmpFolders = new File[] {DownFile.extTmpDir, DownFile.intTmpDir};
        for (File rootFolder : tmpFolders) {
            if (rootFolder == null || !rootFolder.exists()) {
                continue;
            }
            File clientFolder = new File(rootFolder, client);
            if (!clientFolder.exists()) {
                continue;
            }
            File mergedFolder = new File(clientFolder, "OrbitMergedFiles");
            // Every entry directly inside OrbitMergedFiles is deleted whatever its name; a
            // non-empty subfolder fails to delete and is logged.
            File[] files = mergedFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.delete()) {
                        LogUtil.i(TAG, "del " + file);
                    } else {
                        LogUtil.e(TAG, "fail to del " + file);
                    }
                }
            }
            delDirPattern(clientFolder);
        }
    }

    /**
     * Deletes files ending in .orbit.tmp in dir and in all its subfolders, handling each level's
     * files before descending; the folders themselves are kept.
     */
    private static void delDirPattern(File dir) {
        File[] tempFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".orbit.tmp");
            }
        });
        if (tempFiles != null) {
            for (File file : tempFiles) {
                if (file.delete()) {
                    LogUtil.i(TAG, "del " + file);
                } else {
                    LogUtil.e(TAG, "fail to del " + file);
                }
            }
        }
        File[] subDirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (subDirs != null) {
            for (File subDir : subDirs) {
                delDirPattern(subDir);
            }
        }
    }
}
