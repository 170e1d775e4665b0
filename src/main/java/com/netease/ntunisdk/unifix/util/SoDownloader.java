/*
 * Builds a downloader job from a list of SoInfoEntity and hands it to DownloadManager; each file
 * goes into dir under its own name. The per-update temp dirs live under the so_uf root.
 * clearTempFiles removes all of them but the current one, and writeDownloadList records the
 * expected names and sizes. The network type picks the speed limit and thread count from props.
 * The job's callbacks come from a DownloadUtil, reused from SoFixUtils.callbackRef when one is
 * held.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackImpl;
import com.netease.ntunisdk.unifix.model.SoInfoEntity;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the files of a .so update with the downloader library, into a temp dir per update
 * (so_uf/so_download/&lt;ctrl&gt;) that survives a restart, so that a broken download resumes. The
 * job's id starts with "so_download_"; DownloadUtil's callbacks (prepareJob) follow its files and
 * hand the job's end to the SoDownloadCallback.
 */
public class SoDownloader {
    public static final String TAG = "SoDownloader";
    public static final String DOWNLOAD_DIR = "so_download";
    public static final String LIST_FILE = "so_download_list.json";

    public final Context context;

    public SoDownloader(Context context) {
        this.context = context;
    }

    /** The temp download dir of one update. */
    public static File getTempFile(Context context, String ctrlName) {
        return new File(new File(UniFixSoUtils.getSoUfRootDir(context), DOWNLOAD_DIR), ctrlName);
    }

    /** Deletes the temp dirs of other updates; the one named keepName stays for resuming. */
    public static void clearTempFiles(Context context, String keepName) {
        // listFiles gives null when the download dir is missing or is not a directory, and then
        // there is nothing to clear.
        File[] dirs = new File(UniFixSoUtils.getSoUfRootDir(context), DOWNLOAD_DIR).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            // A null keepName matches no dir, so every temp dir is deleted.
            if (!dir.getName().equals(keepName)) {
                UniFixSoUtils.deleteFileTree(dir, null);
            }
        }
    }

    /** Writes so_download_list.json {"downfile":[{name,size}]}, which DownloadSizeChecker reads back. */
    public static void writeDownloadList(File dir, List<SoInfoEntity> list) {
        try {
            // An existing dir is kept. If the dir cannot be created, no list is written and
            // callers are not told.
            if (!dir.exists() && !dir.mkdirs()) {
                UniFixLog.error(TAG, "writeDownloadList: cannot create " + dir);
                return;
            }
            JSONArray files = new JSONArray();
            for (SoInfoEntity entity : list) {
                // The sizes are the same getSize4Download values that startDownload gives the
                // downloader, so the list matches the job.
                files.put(new JSONObject().put("name", entity.getName()).put("size", entity.getSize4Download()));
            }
            FileProcessingUtils.writeJsonObject(new File(dir, LIST_FILE), new JSONObject().put("downfile", files));
        } catch (Throwable t) {
            UniFixLog.error(TAG, "writeDownloadList -> " + t);
        }
    }

    /** Starts one job for all files of the list into dir; the callback hears its end. */
    public void startDownload(List<SoInfoEntity> list, File dir, SoFixManager.SoDownloadCallback callback,
                              Context ctx, boolean hasAlert) throws Exception {
        // fileMap keys are absolute target paths and its values the bare file names; prepareJob
        // uses it to follow the job's files.
        HashMap<String, String> fileMap = new HashMap<>();
        JSONArray downfile = new JSONArray();
        for (SoInfoEntity entity : list) {
            String path = new File(dir, entity.getName()).getAbsolutePath();
            // Two entries with the same name share one path. The later one replaces the earlier in
            // fileMap, while both stay in downfile.
            fileMap.put(path, entity.getName());
            JSONObject file = new JSONObject();
            file.put("targeturl", entity.getRemoteUrl4Download());
            file.put("filepath", path);
            file.put("md5", entity.getHash4Download());
            file.put("size", String.valueOf(entity.getSize4Download()));
            file.put("hash", "NotMD5");
            downfile.put(file);
        }
        // Only netType 1 is treated as mobile. Every other value takes the wifi props.
        boolean mobile = NetworkCallbackImpl.netType == 1;
        String netLimit = mobile ? ShareFunc.getPropStr("download_net_limit", "1572864")
                : ShareFunc.getPropStr("download_net_limit_wifi", "0");
        int threadNum = mobile ? ShareFunc.getPropInt("download_thread_num", 1)
                : ShareFunc.getPropInt("download_thread_num_wifi", 1);
        JSONObject job = new JSONObject();
        job.put("methodId", "download");
        job.put("projectid", "unifix");
        // wifionly is "true" only when network_limitation is 0; the default of 1 gives "false".
        job.put("wifionly", ShareFunc.getPropInt("network_limitation", 1) == 0 ? "true" : "false");
        job.put("logopen", UniFixLog.enabled ? "true" : "false");
        job.put("oversea", EbChecker.ebEnabled ? "2" : "0");
        // The id is the start time in whole seconds, so two jobs started in the same second get
        // the same id.
        job.put("downloadid", "so_download_" + System.currentTimeMillis() / 1000);
        job.put("threadnum", String.valueOf(threadNum));
        job.put("netlimit", netLimit);
        job.put("client", "unifix");
        job.put("http_header", new JSONObject().put("User-Agent", "okhttp/3.12.13"));
        job.put("type", "patch");
        job.put("pcdn", ShareFunc.getPropInt("so_with_pcdn", 0));
        job.put("downfile", downfile);

        // A DownloadUtil already held in SoFixUtils.callbackRef is reused. Otherwise a new one is
        // made from ctx, or from this downloader's context when ctx is null.
        DownloadUtil util = SoFixUtils.callbackRef.get();
        if (util == null) {
            util = new DownloadUtil(ctx != null ? ctx : context);
        }
        DownloadJobCallback jobCallback = util.prepareJob(fileMap, callback, hasAlert);
        TimeStatistics.soDownloadStart();
        UniFixLog.info(TAG, "startDownload: " + job);
        // init always uses the constructor's context, even when ctx was given.
        DownloadManager.init(context);
        DownloadManager.process(job.toString(), jobCallback);
    }
}
