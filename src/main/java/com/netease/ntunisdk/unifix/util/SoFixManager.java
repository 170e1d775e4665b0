/*
 * Updates the app's native libraries on a worker thread: it lists the current ABI's local .so
 * files, parses the remote list, downloads what differs plus optional Unity and so_addition zips,
 * then verifies, unpacks and merges them into a versioned lib folder and writes a ready config.
 * startSoFix calls runSoFixLink, whose download callback starts handleDownloadResult, which calls
 * afterDownloadingSo; every path ends in onSoFixFinished. Shared fields carry the lists, errorCode
 * (-1 means none yet, and most steps keep the first code set) and the counters totalSoCount,
 * mergeTotal and mergedFileCount that turn file counts into progress fractions.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.model.SoInfoEntity;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoFixManager implements SoFileVerifier.ProgressListener {
    /**
     * Process-wide switch for the low-storage tip dialog: runSoFixLink shows the dialog only while
     * this is true and clears it first, so the dialog appears once until
     * onRomTipDialogClosed(true) sets it back.
     */
    public static volatile boolean enabled = true;

    public static final String LOG_TAG_VALUE = "SoFix";

    /**
     * so升级结束的回调接口
     */
    public volatile SoFixFinishListener finishListener;
    /**
     * Held weakly so a running update does not keep the context alive; every step reads it again,
     * and several steps return null or false once it has been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Set to true only in the branch where neither or both of dir and apkPath are given;
     * onSoFixFinished then resets IS_EXECUTE_QUERY_UPDATE to 0.
     */
    public boolean justSoUpdate;
    /**
     * 解析到本地的文件列表
     */
    public List<SoInfoEntity> localSoInfos = new ArrayList<>();
    /**
     * Tri-state result of UnityTools.isUnityProject: null fails the parse step, true adds the
     * Unity sp zip to the download, merge check and unzip steps, false skips Unity handling.
     */
    public Boolean unityNotRunningYet;
    /**
     * Kept so afterDownloadingSo can add unity_sp_files.zip to the list of files the merged folder
     * must contain.
     */
    public SoInfoEntity unitySpFilesEntity;
    /**
     * Set in the parse step only after the so_addition JSON parsed; afterDownloadingSo adds it to
     * the expected list and calcMergeWeight counts it.
     */
    public SoInfoEntity soAdditionEntity;
    /**
     * Md5 of the Unity sp zip from the so_unity_sp_files property; unzipUnitySpFiles joins it with
     * new_so_version_code for the marker text and for the il2cpp folder name.
     */
    public String unitySpMd5;
    /**
     * Number of entries in the so_addition files array; each adds 2 to the merge weight in
     * calcMergeWeight.
     */
    public int soAdditionFileCount;
    public final int defaultMode = 1;
    /**
     * 下载到的内容存放的地点
     */
    public File soDownloadDir;
    /**
     * 从apk中解压出的so文件个数
     */
    public int totalSoCount;
    /**
     * 合并文件需要处理的文件个数
     */
    public int mergeTotal;
    /**
     * 合并文件已经处理过的文件个数
     */
    public int mergedFileCount;
    /**
     * 新版本的列表
     */
    public List<SoInfoEntity> remoteSoInfos;
    /**
     * 此次升级对应的ctrl
     */
    public volatile String readyDirName;
    /**
     * 升级状态的listener
     */
    public volatile UniFixUpdateStateListener updateListener;
    /**
     * 进度 UI
     */
    public WeakReference<UniFixPatchActivity> activityRef;
    /**
     * 失败原因
     */
    public int errorCode = -1;

    /**
     * Verifier for the downloaded files: runSoFixLink gives it the download list and folder,
     * handleDownloadResult calls verifyFiles, and its progress reaches onProgress because this
     * class registers itself as its listener.
     */
    public final SoFileVerifier downloader;

    /**
     * Only the verifier and the weak context are set here; the remaining state is filled in by
     * runSoFixLink, and nothing in this class resets errorCode back to -1.
     */
    public SoFixManager(Context context) {
        this.downloader = new SoFileVerifier();
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Synchronized on the class, like isEnabled, on top of the volatile field, so a read and a
     * write of the dialog switch happen in one order.
     */
    public static synchronized void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * 存储空间不足提示框关闭后，确认时允许再次弹出
     */
    public static void onRomTipDialogClosed(boolean confirmed) {
        // Only a confirmed close re-enables the dialog; an unconfirmed one leaves enabled false,
        // so the tip is not shown again in this process.
        if (confirmed) {
            setEnabled(true);
        }
    }

    /**
     * Extra merge steps beyond the file counts: 2 when the Unity sp zip must be unpacked, and 1
     * plus 2 per file for so_addition. For example, a Unity project with 3 addition files gives 2
     * + 1 + 6 = 9, which afterDownloadingSo adds to mergeTotal so advanceMergeProgress has room to
     * count.
     */
    public final int calcMergeWeight() {
        int weight = 0;
        if (Boolean.TRUE.equals(unityNotRunningYet)) {
            weight += 2;
        }
        if (soAdditionEntity != null) {
            weight += 1 + (2 * soAdditionFileCount);
        }
        return weight;
    }

    public boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Puts the content tag next to a fixed tag version of 2 in the map that is written to the
     * ready config.
     */
    public static void putSoContentTag(Map<String, Object> reportData, String contentTag) {
        reportData.put("so_content_tag", contentTag);
        reportData.put("so_content_tag_version", 2);
    }

    /**
     * Returns the remote entries that must be fetched: those whose name is absent locally, or
     * whose local hash is empty or differs, or whose size differs. Local entries are indexed by
     * name, so with duplicate names the last one wins. A null local list returns every remote
     * entry; afterDownloadingSo relies on this, since a failed rehash then yields the whole
     * expected list and fails its check. A new remote library such as libbar.so is simply added.
     */
    public static List<SoInfoEntity> getDiffSoList(List<SoInfoEntity> localSos, List<SoInfoEntity> remoteSos) {
        UniFixLog.info(LOG_TAG_VALUE, "getDiffSo");
        if (localSos == null) {
            return remoteSos;
        }
        List<SoInfoEntity> diffList = new ArrayList<>();
        Map<String, SoInfoEntity> localIndex = new HashMap<>(localSos.size());
        for (SoInfoEntity soInfoEntity : localSos) {
            localIndex.put(soInfoEntity.getName(), soInfoEntity);
        }
        for (SoInfoEntity remoteSo : remoteSos) {
            SoInfoEntity localSo = localIndex.get(remoteSo.getName());
            if (localSo == null) {
                UniFixLog.info(LOG_TAG_VALUE, "getDiffSo local null " + remoteSo.getName());
                diffList.add(remoteSo);
            } else {
                // An empty local hash never counts as a match, so such a file is always downloaded
                // again.
                boolean isSameEntity = !TextUtils.isEmpty(localSo.getHash()) &&
                        localSo.getHash().equals(remoteSo.getHash()) &&
                        localSo.getSize() == remoteSo.getSize();
                if (!isSameEntity) {
                    UniFixLog.info(LOG_TAG_VALUE, "getDiffSo " + remoteSo.getName());
                    UniFixLog.info(LOG_TAG_VALUE, "getDiffSo remoteEntity hash: " + remoteSo.getHash() + " local hash: " + localSo.getHash());
                    UniFixLog.info(LOG_TAG_VALUE, "getDiffSo remoteEntity size: " + remoteSo.getSize() + " local size: " + localSo.getSize());
                    diffList.add(remoteSo);
                }
            }
        }
        return diffList;
    }

    /**
     * Builds entities from the remote so_list. name, size, md5 and address are required: if any
     * item lacks one, getString or getLong throws and the whole result is null. The zip fields are
     * optional and default to 0 or the empty string.
     */
    public static List<SoInfoEntity> parseSoInfoList(JSONArray soList) {
        UniFixLog.info(LOG_TAG_VALUE, "getSoInfoFromJson");
        if (soList == null) {
            return null;
        }

        try {
            List<SoInfoEntity> soInfos = new ArrayList<>(soList.length());
            for (int i = 0; i < soList.length(); i++) {
                JSONObject soInfoJson = soList.getJSONObject(i);
                SoInfoEntity soInfoEntity = new SoInfoEntity(soInfoJson.getString("name"));
                soInfoEntity.setSize(soInfoJson.getLong("size"));
                soInfoEntity.setHash(soInfoJson.getString("md5"));
                soInfoEntity.setRemoteUrl(soInfoJson.getString("address"));
                soInfoEntity.setZipSize(soInfoJson.optLong("zip_size"));
                soInfoEntity.setZipHash(soInfoJson.optString("zip_md5"));
                soInfoEntity.setZipRemoteUrl(soInfoJson.optString("zip_address"));
                soInfos.add(soInfoEntity);
            }
            return soInfos;
        } catch (JSONException e) {
            e.printStackTrace();
            UniFixLog.error(LOG_TAG_VALUE, "getSoInfoFromJson JSONException: " + e.getMessage());
        }
        return null;
    }

    /**
     * 在子线程中开始so升级流程
     */
    public void startSoFix(final String dir, final String apkPath,
                           final SoFixFinishListener finishListener,
                           final UniFixUpdateStateListener updateListener) {

        // The fix flag is cleared on the caller's thread before the worker starts; every exit must
        // set it back, which the context check, the catch below and onSoFixFinished do.
        SoFixUtils.setSoFixEnabled(false);
        UniFixLog.info(LOG_TAG_VALUE, "<<<<<< so fix link start >>>>>>");
        UniFixLog.info(LOG_TAG_VALUE, "handle: dir: " + dir + " apkPath: " + apkPath);
        UniFixLog.info(LOG_TAG_VALUE, "handle: Thread: " + Thread.currentThread().getName());
        this.finishListener = finishListener;
        // Parsing, extraction, hashing and download setup all run on this new thread; the download
        // result is handled on a further thread started from the callback.
        new Thread(() -> {
            try {
                // 如果当前context为空，则停止升级
                if (contextRef.get() == null) {
                    SoFixUtils.setSoFixEnabled(true);
                    return;
                }

                runSoFixLink(dir, apkPath, updateListener);
            } catch (Throwable t) {
                SoFixUtils.setSoFixEnabled(true);
                UniFixLog.error(LOG_TAG_VALUE, "handle -> t: " + t);
            }
        }).start();
    }

    /**
     * Parse phase and download start. It resolves the ctrl folder name, deletes that folder's old
     * ready config so a stale one cannot survive a failed run, checks free storage, builds
     * localSoInfos by one of three routes, parses the remote list, validates the Unity and
     * so_addition extras, then diffs and starts the download. Each failure reports a parse
     * progress of -1 and calls onSoFixFinished(false, errorCode).
     */
    public final void runSoFixLink(final String dir, final String apkPath,
                                   final UniFixUpdateStateListener updateListener) {
        UniFixLog.info(LOG_TAG_VALUE, "handle soFixLinkStart");
        readyDirName = SoFixUtils.getSoUpdateCurrentCtrl();
        UniFixLog.info(LOG_TAG_VALUE, "handle: readyDirName: " + readyDirName);
        // Without a ctrl name there is no folder to extract into or to write the ready config to,
        // so the run ends at once.
        if (readyDirName == null) {
            StepProgressReporter.dispatchProgress("so", "parse", -1f, "failed to parse version dir name", true);
            onSoFixFinished(false, SoFixUtils.buildFailureCode(11, 999));
            return;
        } else {
            File readySoConfigInfoFile = UniFixSoUtils.getReadySoConfigInfoFile(contextRef.get(), readyDirName);
            if (readySoConfigInfoFile != null && readySoConfigInfoFile.exists()) {
                readySoConfigInfoFile.delete();
            }
        }

        // Stored only when non-null; onSoFixFinished reads this field to report UPDATE_SUCCESS_SO.
        if (updateListener != null) {
            this.updateListener = updateListener;
            updateListener.onUniFixUpdateFinish(ShareCallbackCode.UPDATING_SO, null);
        }
        StepProgressReporter.dispatchProgress("so", "parse", 0f, null, true);
        // Reset before the route is chosen below; only the so-only route sets it to true.
        justSoUpdate = false;
        SoFixUtils.reportSoStatusAsync(contextRef.get(), 5,
                ShareFunc.getPropInt("current_so_version", 0),
                ShareFunc.getPropInt("new_so_version_code", 0), -1,
                -1, -1);
        TimeStatistics.markParseStartPlaceholder(ShareFunc.getPropInt("new_so_version_code", 0),
                ShareFunc.getPropStr("new_so_version_name"));
        // When the context is the patch activity, its progress bar becomes a second target for
        // every progress update; otherwise hasActivity stays false and all UI updates are skipped.
        if (contextRef.get() instanceof UniFixPatchActivity) {
            // 将progress更新到 progress bar 中
            this.activityRef = new WeakReference<>(((UniFixPatchActivity) contextRef.get()));
            String so_fix_compare = ResourceUtil.getStringSafe(activityRef.get(), "unifix_ufActivity_so_fix_compare", 1);
            updateActivityProgress(so_fix_compare, 0f, false);
        }

        try {
            // Required space is half_size_of_all_so plus size_of_all_so from the properties,
            // compared directly with the free size; when both properties are missing they default
            // to 0 and the check passes.
            int needSize = ShareFunc.getPropInt("half_size_of_all_so", 0) +
                    ShareFunc.getPropInt("size_of_all_so", 0);
            long internalStorageFreeSize = UniFixUtils.getAvailableInternalMemorySize();
            if (internalStorageFreeSize < needSize) {
                // The tip dialog is shown only when no patch activity is attached and neither path
                // was given; in every other case the run just fails with the storage code.
                if (!hasActivity()) {
                    if (apkPath == null && dir == null) {
                        if (SoFixManager.isEnabled()) {
                            SoFixManager.setEnabled(false); // 只弹一次
                            // Posted to the main looper because the dialog must be built on the UI
                            // thread, while this code runs on the worker thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                String title = ResourceUtil.getStringSafe(contextRef.get(), "unifix_alert_dialog_tips", 1);
                                String message = ResourceUtil.getStringSafe(contextRef.get(), "unifix_alert_dialog_rom_not_enough", 1);
                                String gotItText = ResourceUtil.getStringSafe(contextRef.get(), "unifix_alert_dialog_got_it", 1);

                                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                                builder.title = title;
                                builder.message = message;
                                builder.positiveText = gotItText;
                                new AlertDialog2(contextRef.get(), builder,
                                        new SimpleDialogClickListener())
                                        .show();
                            });
                        }
                    }
                }
                StepProgressReporter.dispatchProgress("so", "parse", -1f, "storage not enough", true);
                onSoFixFinished(false, SoFixUtils.buildFailureCode(10, 1));
                return;
            }
            // Three routes to the local list: an apk path alone extracts from that apk with
            // base-install flag 1, a dir alone uses the lib folder of the fully fixed apk,
            // anything else takes the so-only route. Each route records a parse-failure code when
            // it returns null, unless a deeper step already set one.
            if (apkPath != null && dir == null) {
                UniFixLog.info(LOG_TAG_VALUE, "handle: overlay install");

                localSoInfos = getLocalSoByApkPath(new File(apkPath), 1, readyDirName);
                if (localSoInfos == null && errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 5);
                }
            } else if (apkPath == null && dir != null) {
                UniFixLog.info(LOG_TAG_VALUE, "handle: full fix");
                localSoInfos = getLocalSoJustApkFixed(readyDirName);
                if (localSoInfos == null && errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 5);
                }
            } else {
                UniFixLog.info(LOG_TAG_VALUE, "handle: just so fix");
                justSoUpdate = true;
                int apkVersionCode = UniFixInfoUtil.getVersionCode(contextRef.get());
                // A version code of 0 is treated as a failed lookup and ends the run.
                if (apkVersionCode == 0) {
                    if (errorCode == -1) {
                        errorCode = SoFixUtils.buildFailureCode(11, 999);
                    }
                    StepProgressReporter.dispatchProgress("so", "parse", -1f, "failed to get apk version code", true);
                    onSoFixFinished(false, errorCode);
                    return;
                }

                // mInstallApkVersion stays -1 without config info, and a missing attribute gives
                // 0, so for a real non-zero version code the installed apk is used in both cases.
                String mInfoStr = null;
                int mInstallApkVersion = -1;
                if (VerifyInfoUtils.hasApkConfigInfo(contextRef.get())) {
                    String mInfoPath = FileProcessingUtils.buildPath(UniFixInfoUtil.getUniFixDir(contextRef.get()), "unifixApkConfig.info");
                    mInfoStr = UniFixInfoUtil.getFileInfo(mInfoPath);
                    mInstallApkVersion = UniFixInfoUtil.getIntAttribute("old_apk_version_code", mInfoStr, 0);
                }
                // Equal codes mean the running apk is the one the last full fix installed, so its
                // extracted lib folder is the local baseline; otherwise the libraries are
                // extracted from the installed apk.
                if (mInstallApkVersion == apkVersionCode) {
                    UniFixLog.info(LOG_TAG_VALUE, "handle: so fix base full fix");
                    localSoInfos = justApkFixed(mInfoStr, readyDirName);
                    if (localSoInfos == null && errorCode == -1) {
                        errorCode = SoFixUtils.buildFailureCode(11, 4);
                    }
                } else {
                    UniFixLog.info(LOG_TAG_VALUE, "handle: so fix base basic apk");
                    localSoInfos = getLocalSoByApk(readyDirName);
                    if (localSoInfos == null && errorCode == -1) {
                        errorCode = SoFixUtils.buildFailureCode(11, 3);
                    }
                }
            }

            // A null remote list does not end the run here; the Unity and so_addition checks run
            // first, and the combined null test below fails the run.
            JSONArray soList = getSoListFromShareFunc();
            remoteSoInfos = parseSoInfoList(soList);
            if (remoteSoInfos == null && errorCode == -1) {
                errorCode = SoFixUtils.buildFailureCode(11, 6);
            }

            // null 表示无法确定，true 时需要额外下载unity sp文件
            unityNotRunningYet = UnityTools.isUnityProject(contextRef.get());
            // Decided from unityNotRunningYet: null fails, false passes, true needs a usable
            // so_unity_sp_files entry.
            boolean unityCheckFailed;
            SoInfoEntity unityEntity = null;
            if (unityNotRunningYet == null) {
                unityCheckFailed = true;
            } else if (!unityNotRunningYet) {
                unityCheckFailed = false;
            } else {
                try {
                    String unitySpInfo = ShareFunc.getPropStr("so_unity_sp_files");
                    if (unitySpInfo != null) {
                        JSONObject unitySpInfoJson = new JSONObject(unitySpInfo);
                        String unitySpFileUrl = unitySpInfoJson.optString("address");
                        long unitySpFileSize = unitySpInfoJson.optLong("size", 0);
                        unitySpMd5 = unitySpInfoJson.optString("md5");

                        // Address, a positive size and md5 must all be present; a size of 0 or an
                        // empty md5 fails the check even though the entity is still built and
                        // stored.
                        unityCheckFailed = TextUtils.isEmpty(unitySpFileUrl) || unitySpFileSize <= 0 || TextUtils.isEmpty(unitySpMd5);
                        unityEntity = new SoInfoEntity("unity_sp_files.zip",
                                unitySpFileSize, unitySpMd5, unitySpFileUrl);
                        unitySpFilesEntity = unityEntity;
                    } else {
                        unityCheckFailed = true;
                    }
                } catch (Exception e) {
                    UniFixLog.error(LOG_TAG_VALUE, "handle -> check unity sp files url; e: " + e.getMessage());
                    unityCheckFailed = true;
                }
            }
            // A failed Unity check ends the run before anything is downloaded.
            if (unityCheckFailed) {
                if (hasActivity()) {
                    String compare_failed = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_compare_failed", 1);
                    updateActivityProgress(compare_failed, -1f, false);
                }
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 8);
                }
                StepProgressReporter.dispatchProgress("so", "parse", -1f, "check unity failed", true);
                onSoFixFinished(false, errorCode);
                return;
            }

            // 是否布设了so补充技术
            SoInfoEntity additionEntity = null;
            // so_addition is optional: an empty property leaves additionEntity null. Malformed
            // JSON reaches the catch and fails the run.
            try {
                String soAddition = ShareFunc.getPropStr("so_addition");
                if (!TextUtils.isEmpty(soAddition)) {
                    JSONObject soAdditionJsonObject = new JSONObject(soAddition);
                    String soAdditionUrl = soAdditionJsonObject.optString("zip_address");
                    String soAdditionHash = soAdditionJsonObject.optString("zip_md5");
                    long soAdditionSize = soAdditionJsonObject.optLong("zip_size", 0);
                    additionEntity = new SoInfoEntity("so_addition.zip", soAdditionSize, soAdditionHash, soAdditionUrl);
                    JSONArray filesArray = soAdditionJsonObject.optJSONArray("files");
                    // A missing files array counts as 0 files, which still leaves a weight of 1 in
                    // calcMergeWeight.
                    this.soAdditionFileCount = filesArray != null ? filesArray.length() : 0;
                }
            } catch (Throwable t) {
                UniFixLog.error(LOG_TAG_VALUE, "startSoFixLink -> build so_addition entity error: " + t);
                if (hasActivity()) {
                    String compare_failed = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_compare_failed", 1);
                    updateActivityProgress(compare_failed, -1f, false);
                }
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 17);
                }
                StepProgressReporter.dispatchProgress("so", "parse", -1f, "build so_addition entity error", true);
                onSoFixFinished(false, errorCode);
                return;
            }
            this.soAdditionEntity = additionEntity;

            UniFixLog.info(LOG_TAG_VALUE, "is localSoInfoEntities null: " + (localSoInfos == null)
                    + " is newSoInfoEntities null: " + (remoteSoInfos == null));
            // Both lists must exist; a null on either side goes to the else branch with the
            // parse-failure code unless one was already set.
            if (localSoInfos != null && remoteSoInfos != null) {
                // The extras are appended after the diff, so they are downloaded every time,
                // whatever the local state.
                List<SoInfoEntity> downloadList = getDiffSoList(localSoInfos, remoteSoInfos);
                if (unityEntity != null) {
                    downloadList.add(unityEntity);
                }
                if (additionEntity != null) {
                    downloadList.add(additionEntity);
                }
                if (hasActivity()) {
                    String compare_complete = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_compare_complete", 1);
                    updateActivityProgress(compare_complete, 100f, true);
                }
                // Parse is reported complete before the download step opens; progress is reported
                // per named step.
                StepProgressReporter.dispatchProgress("so", "parse", 100f, null, true);
                TimeStatistics.markParseFinished(true);
                try {
                    StepProgressReporter.dispatchProgress("so", "download", 0f, null, true);
                    // This local SoDownloader shadows the downloader field, which is the
                    // SoFileVerifier; the field only receives the list, the folder and this class
                    // as progress listener for the later verification.
                    SoDownloader downloader = new SoDownloader(contextRef.get());
                    boolean finalHasAlert = hasActivity();
                    // The callback starts a new thread for handleDownloadResult, so verification,
                    // extraction and merging do not run on the thread the downloader calls back
                    // on.
                    SoDownloadCallback callback = (success, code) -> new Thread(() -> handleDownloadResult(code, success, downloadList, apkPath)).start();
                    if (hasActivity()) {
                        String downloading = ResourceUtil.getStringSafe(activityRef.get(),
                                "unifix_ufActivity_so_fix_downloading", 1);
                        updateActivityProgress(downloading, 0f, false);
                    }
                    // The download folder is named from readyDirName; clearTempFiles is called
                    // with its name before writeDownloadList records the list and the download
                    // starts into it.
                    this.soDownloadDir = SoDownloader.getTempFile(contextRef.get(), readyDirName);
                    SoDownloader.clearTempFiles(contextRef.get(), soDownloadDir.getName());
                    SoDownloader.writeDownloadList(soDownloadDir, downloadList);
                    this.downloader.setSoInfoList(downloadList);
                    this.downloader.setDirPath(soDownloadDir.getAbsolutePath());
                    this.downloader.setProgressListener(this);
                    downloader.startDownload(downloadList, soDownloadDir, callback, contextRef.get(), finalHasAlert);
                } catch (Exception exception) {
                    StepProgressReporter.dispatchProgress("so", "download", -1f, "exception: " + exception, true);
                    throw exception;
                }
            } else {
                if (hasActivity()) {
                    String compare_failed = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_compare_failed", 1);
                    updateActivityProgress(compare_failed, -1f, false);
                }
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 7);
                }
                StepProgressReporter.dispatchProgress("so", "parse", -1f, "parse so failed", true);
                onSoFixFinished(false, errorCode);
            }
        } catch (Exception e) {
            // The outer catch records a parse-failure code only when none is set, so a more
            // specific code from an earlier step is kept.
            try {
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 7);
                }
                StepProgressReporter.dispatchProgress("so", "parse", -1f, "exception: " + e, true);
                onSoFixFinished(false, errorCode);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Runs on its own thread after the download. On success it verifies the files, then reports
     * state 1 or 2 and merges through afterDownloadingSo; a failed download skips verification and
     * merging. The final code is the downloader's code plus 120000 on a failed download or
     * verification, else any code set while merging, else a generic merge code; e.g. download code
     * 3 gives 120003.
     */
    private void handleDownloadResult(int code, boolean success, List<SoInfoEntity> updateDownloadList, String apkPath) {
        try {
            UniFixLog.info(LOG_TAG_VALUE, "download code " + code);
            if (success) {
                TimeStatistics.markSoHandleStart();
                StepProgressReporter.dispatchProgress("so", "download", 100f, null, true);
            } else {
                StepProgressReporter.dispatchProgress("so", "download", -1f, "download error code=" + code, true);
            }
            StepProgressReporter.dispatchProgress("so", "match", 0f, null, true);
            if (success) {
                if (hasActivity()) {
                    String str = ResourceUtil.getStringSafe(activityRef.get(), "unifix_ufActivity_so_fix_checking_downloaded_files", 1);
                    updateActivityProgress(str, 0, false);
                }
                // Verification reuses the success flag, so a mismatch takes the same failure path
                // as a failed download from here on, including the retCode below.
                success = downloader.verifyFiles();
                if (success) {
                    StepProgressReporter.dispatchProgress("so", "match", 100f, null, true);
                } else {
                    StepProgressReporter.dispatchProgress("so", "match", -1f, "so zip not match", true);
                }
            }
            if (hasActivity()) {
                int progress;
                String progressTitle;
                if (success) {
                    progressTitle = ResourceUtil.getStringSafe(activityRef.get(), "unifix_ufActivity_so_fix_download_complete", 1);
                    progress = 100;
                } else {
                    progressTitle = ResourceUtil.getStringSafe(activityRef.get(), "unifix_ufActivity_so_fix_download_failed", 1);
                    progress = -1;
                }
                updateActivityProgress(progressTitle, progress, success);
            }
            // State 1 reports a good download and 2 a failed one; retCode stays -1 unless it
            // failed.
            int state = success ? 1 : 2;
            int retCode = -1;
            if (!success) {
                retCode = code + 120000;
            }
            SoFixUtils.reportSoStatus(contextRef.get(), state,
                    ShareFunc.getPropInt("current_so_version", 0),
                    ShareFunc.getPropInt("new_so_version_code", 0), retCode, -1);
            UniFixLog.info(LOG_TAG_VALUE, "handle downloadSo result: " + success);

            // Short-circuit: afterDownloadingSo runs only after a verified download, and its
            // throwables go to the catch below.
            boolean mergeResult = success
                    && afterDownloadingSo(updateDownloadList, remoteSoInfos, apkPath != null, readyDirName);

            if (success && !mergeResult) {
                // if download success but merge error
                if (hasActivity()) {
                    String soFixFailure = ResourceUtil.getStringSafe(activityRef.get(), "unifix_ufActivity_so_fix_failed", 1);
                    updateActivityProgress(soFixFailure, -1, false);
                }
            }
            // A failed download or verification overwrites any earlier code with retCode.
            if (!success) {
                errorCode = retCode;
            }
            if (!mergeResult && errorCode == -1) {
                errorCode = SoFixUtils.buildFailureCode(13, 5);
            }
            onSoFixFinished(mergeResult, errorCode);
        } catch (Throwable t) {
            // Throwables from merging end the run with a merge code unless one was recorded first.
            if (errorCode == -1) {
                errorCode = SoFixUtils.buildFailureCode(13, 999);
            }
            onSoFixFinished(false, errorCode);
        }
    }

    /**
     * so升级执行完毕，回调callback
     *
     * @param isSuccess 是否升级成功
     * @param errorCode 失败原因
     */
    public void onSoFixFinished(final boolean isSuccess, int errorCode) {
        // On success, version folders without a config are removed; an error there is only logged
        // so the reports and callbacks below still run. The errorCode parameter shadows the field.
        if (isSuccess) {
            Context context = contextRef.get();
            if (context != null) {
                try {
                    UniFixSoUtils.deleteSoVerDirsWithoutConfig(context);
                } catch (Throwable t) {
                    UniFixErrorLogger.logError("deleteSoVerDirsWithoutConfig error: ", t, LOG_TAG_VALUE);
                }
            }
        }

        // 上报升级失败
        if (!isSuccess) {
            // State 4 marks a failed run and carries the final error code.
            SoFixUtils.reportSoStatus(contextRef.get(), 4,
                    ShareFunc.getPropInt("current_so_version", 0),
                    ShareFunc.getPropInt("new_so_version_code", 0), errorCode, -1);
        }
        // 升级成功时进度设置为100
        if (isSuccess) {
            StepProgressReporter.dispatchProgress("so", "success", 100f, null, true);
        }
        // 存在升级状态监听时才进行回调
        if (isSuccess && this.updateListener != null) {
            this.updateListener.onUniFixUpdateFinish(ShareCallbackCode.UPDATE_SUCCESS_SO, null);
        }

        // A so-only update clears IS_EXECUTE_QUERY_UPDATE whatever the outcome.
        if (justSoUpdate) {
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        }

        // Re-enables the fix flag cleared in startSoFix; this runs for success and failure alike.
        SoFixUtils.setSoFixEnabled(true);
        UniFixLog.info(LOG_TAG_VALUE, " 是否升级成功： " + isSuccess + " ; justSoUpdate: " + justSoUpdate);

        TimeStatistics.markHandleSuccess(isSuccess);
        if (contextRef.get() != null) {
            TimeStatistics.endSoUpdate(contextRef.get(), isSuccess);
        }

        // The finish listener gets both outcomes; its exceptions are caught so they cannot escape
        // into the worker thread.
        if (this.finishListener != null) {
            try {
                this.finishListener.onSoFixFinished(isSuccess, errorCode);
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("soFixedFinish listener e: "), LOG_TAG_VALUE);
            }
        }
    }

    /**
     * 从已安装的apk中解析本地so信息
     */
    public List<SoInfoEntity> getLocalSoByApk(String dirName) {
        // Uses the installed apk path with base-install flag 0, so an extraction failure records
        // the first of the two unzip codes.
        UniFixLog.info(LOG_TAG_VALUE, "getLocalSoByApk");
        String apkPath = UniFixUtils.getInstallApkPath(contextRef.get());
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        return getLocalSoByApkPath(new File(apkPath), 0, dirName);
    }

    /**
     * Builds the local list from the lib folder of the apk a full fix produced, located by
     * new_apk_md5 in the config text. The first entry listFiles returns is taken as the ABI
     * folder; its name is saved as current_abi and its path as local_so_dir_flag, which
     * afterDownloadingSo reads as the source of unchanged libraries. Returns null with no context,
     * no folder name, empty config text or an unlistable lib folder.
     */
    public List<SoInfoEntity> justApkFixed(String infoStr, String dirName) {
        UniFixLog.info(LOG_TAG_VALUE, "justApkFixed infoStr");
        if (contextRef.get() == null || dirName == null || TextUtils.isEmpty(infoStr)) {
            return null;
        }
        String apkMd5 = UniFixInfoUtil.getStringAttribute("new_apk_md5", infoStr, "");
        String apkPath = UniFixInfoUtil.getUniFixApkPath(UniFixUtils.getDir(contextRef.get()), apkMd5);
        String dirPath = FileProcessingUtils.buildPath(apkPath, "lib");
        File dir = new File(dirPath);
        File[] soAbiFiles = dir.listFiles();
        if (soAbiFiles != null) {
            File soAbiFile = soAbiFiles[0];
            // 保存主控apk的abi 如armeabi
            ShareFunc.setPropStr("current_abi", soAbiFile.getName());
            List<SoInfoEntity> retSoInfos = createSoInfoList(soAbiFile, 0);
            if (retSoInfos == null) {
                UniFixLog.warn(LOG_TAG_VALUE, "getLocalSoJustApkFixed localSoInfo == null");
                return null;
            }
            ShareFunc.setPropStr("local_so_dir_flag", soAbiFile.getAbsolutePath());
            return retSoInfos;
        }
        return null;
    }

    /**
     * Reads unifixApkConfig.info from the folder UniFixUtils.getDir returns and passes its text to
     * justApkFixed; the so-only route reads the same file name under getUniFixDir instead.
     */
    public List<SoInfoEntity> getLocalSoJustApkFixed(String dirName) {
        UniFixLog.info(LOG_TAG_VALUE, "getLocalSoJustApkFixed");
        String infoStr = FileProcessingUtils.buildPath(UniFixUtils.getDir(contextRef.get()), "unifixApkConfig.info");
        String configStr = UniFixInfoUtil.getFileInfo(infoStr);
        return justApkFixed(configStr, dirName);
    }

    /**
     * Expects the property to hold an object with data.so_list; a missing property or a missing
     * key gives null.
     */
    public JSONArray getSoListFromShareFunc() {
        UniFixLog.info(LOG_TAG_VALUE, "getSoListFromShareFunc");

        String configStr = ShareFunc.getPropStr("so_fix_config");
        if (configStr == null) {
            return null;
        }
        try {
            JSONObject sectionJson = new JSONObject(configStr);
            JSONObject dataJson = sectionJson.getJSONObject("data");
            return dataJson.getJSONArray("so_list");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the current ABI's libraries from the apk into <so root>/<dirName>/lib/<abi>, hashes
     * them, and records that folder as local_so_dir_flag. isBaseInstall only picks which code is
     * recorded when extraction fails: 0 for the installed apk, anything else for an overlay apk.
     */
    public List<SoInfoEntity> getLocalSoByApkPath(File apkPath, int isBaseInstall, String dirName) {
        UniFixLog.info(LOG_TAG_VALUE, "getLocalSoByApkPath");
        if (contextRef.get() == null || !apkPath.exists()) {
            return null;
        }
        if (dirName == null) {
            return null;
        }

        File outDir = FileProcessingUtils.buildFile(UniFixSoUtils.getSoUfRootDir(contextRef.get()).getAbsolutePath(), dirName, "lib");
        // unzipSoFromApk sets its own code when it fails; the guarded codes below apply only while
        // errorCode is still -1.
        if (!unzipSoFromApk(SoFixUtils.getCurrentAbi(contextRef.get()), apkPath, outDir)) {
            if (errorCode == -1) {
                if (isBaseInstall == 0) {
                    errorCode = SoFixUtils.buildFailureCode(11, 1);
                } else {
                    errorCode = SoFixUtils.buildFailureCode(11, 2);
                }
            }
            return null;
        }
        String abiName = SoFixUtils.getCurrentAbi(contextRef.get());
        if (abiName != null) {
            File abiFile = new File(outDir, abiName);
            // isMerge 0 makes createSoInfoList continue the parse progress that extraction
            // started.
            List<SoInfoEntity> retSoInfos = createSoInfoList(abiFile, 0);
            if (retSoInfos != null) {
                ShareFunc.setPropStr("local_so_dir_flag", abiFile.getAbsolutePath());
                return retSoInfos;
            }
        }
        return null;
    }

    /**
     * 在apk中找到只属于当前ABI版本的so，解压到输出目录中
     */
    public boolean unzipSoFromApk(final String abi, final File apkLocation,
                                  final File outPutDir) {
        ZipFile zfile = null;
        // 检查apk文件是否存在
        if (!apkLocation.exists()) {
            errorCode = SoFixUtils.buildFailureCode(11, 9);
            return false;
        }
        if (abi == null) {
            errorCode = SoFixUtils.buildFailureCode(11, 10);
            return false;
        }
        if (outPutDir.exists()) {
            if (!UniFixSoUtils.deleteFileTree(outPutDir, null)) {
                errorCode = SoFixUtils.buildFailureCode(11, 11);
                return false;
            }
        }
        if ((!outPutDir.exists() && !outPutDir.mkdirs())) {
            errorCode = SoFixUtils.buildFailureCode(11, 12);
            return false;
        }
        UniFixLog.info(LOG_TAG_VALUE, outPutDir.getAbsolutePath());
        try {
            boolean isChanged = false;
            boolean foundSoById = false;

            LinkedList<File> inFilelist = new LinkedList<File>();
            LinkedList<ZipEntry> zipEntrylist = new LinkedList<ZipEntry>();
            zfile = new ZipFile(apkLocation);
            String soIdentification = null;// 匹配到的abi目录名
            for (Enumeration<?> entries = zfile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                if (zipEntryName.startsWith("lib/") && zipEntryName.endsWith(".so")) {
                    // Takes the folder between lib/ and the file name: lib/arm64-v8a/libfoo.so
                    // gives startIndex 3, lastIndex 13 and entryAbi arm64-v8a. An entry nested one
                    // level deeper gives a value containing a slash, which cannot equal a plain
                    // ABI name.
                    int startIndex = zipEntryName.substring(0, zipEntryName.lastIndexOf("/")).indexOf("/");
                    int lastIndex = zipEntryName.lastIndexOf("/");
                    String entryAbi = zipEntryName.substring(startIndex + 1, lastIndex);
                    if (entryAbi.equals(abi)) {
                        foundSoById = true;
                        // relFilePath keeps the leading slash, e.g. /libfoo.so; File(parent,
                        // child) still resolves it inside the ABI folder.
                        String relFilePath = zipEntryName.substring(lastIndex, zipEntryName.length());
                        File fl = new File(outPutDir, entryAbi);
                        File destFile = new File(fl, relFilePath);
                        UniFixLog.info(LOG_TAG_VALUE, "local so name  " + destFile.getName());
                        inFilelist.add(destFile);
                        zipEntrylist.add(entry);
                        soIdentification = entryAbi;
                    }
                }
            }
            // Set even when nothing matched; createSoInfoFiltered later reads it for its parse
            // fraction.
            totalSoCount = inFilelist.size();
            if (!foundSoById) {
                errorCode = SoFixUtils.buildFailureCode(11, 14);
                return false;
            }
            Iterator<File> infileIterator = inFilelist.iterator();
            Iterator<ZipEntry> zipEntriesIterator = zipEntrylist.iterator();
            File fl = new File(outPutDir, soIdentification);
            // Creates the ABI folder when absent; the check below fails with its own code if it
            // still does not exist.
            isChanged = !fl.exists() ? fl.mkdirs() : true;
            if (!fl.exists()) {
                errorCode = SoFixUtils.buildFailureCode(11, 16);
                return isChanged && foundSoById;
            }

            int count = 0;
            while (infileIterator.hasNext() && zipEntriesIterator.hasNext()) {
                File tempFile = infileIterator.next();
                ZipEntry entry = zipEntriesIterator.next();
                isChanged = FileProcessingUtils.writeStream(tempFile, zfile.getInputStream(entry));
                if (!isChanged) {
                    errorCode = SoFixUtils.buildFailureCode(11, 15);
                    return false;
                }
                count++;
                // Extraction fills the first N of 2N + 1 parse steps: with 4 files the fractions
                // run 1/9 to 4/9, and createSoInfoFiltered continues from 4/9. The 0 and 1 bounds
                // are left to the explicit start and end reports.
                float progress = (float) count / (2 * totalSoCount + 1);

                if (progress > 0 && progress < 1) {
                    StepProgressReporter.dispatchProgress("so", "parse", progress * 100f, null, true);
                }
                if (hasActivity()) {
                    updateActivityProgress(null, progress, false);
                }
            }
            return isChanged && foundSoById;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = SoFixUtils.buildFailureCode(11, 13);
            UniFixLog.warn(LOG_TAG_VALUE, "unzip4So Exception " + e.getMessage());
        } finally {
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 将差异目录下的文件移动到目标目录，同名文件被替换
     */
    public boolean updateSoFiles(File dirFrom, File dirTo) {
        // Moves every entry of dirFrom into dirTo by rename, deleting a same-named target first;
        // the first failed delete or rename returns false and leaves the rest unmoved. Both
        // folders must be listable. Afterwards dirFrom is removed and mergedFileCount advances by
        // the number moved, so the next merge step continues the fraction.
        UniFixLog.info(LOG_TAG_VALUE, "updateSo");
        File destDirList[] = dirTo.listFiles();
        File fromFileList[] = dirFrom.listFiles();
        if (destDirList == null || fromFileList == null) {
            return false;
        }
        Map<String, File> destFiles = new HashMap<String, File>();
        for (File tempFile : destDirList) {
            destFiles.put(tempFile.getName(), tempFile);
        }

        for (int i = 0; i < fromFileList.length; i++) {
            File dstFile = null;
            File srcFile = fromFileList[i];
            dstFile = destFiles.get(srcFile.getName());
            if (dstFile != null) {
                if (!dstFile.delete() || !srcFile.renameTo(dstFile)) {
                    return false;
                }
            } else {
                // 目标目录中不存在
                dstFile = new File(dirTo, srcFile.getName());
                UniFixLog.info(LOG_TAG_VALUE, "updateSo file " + dstFile.getName());
                if (!srcFile.renameTo(dstFile)) {
                    return false;
                }
            }
            // The fraction continues from mergedFileCount: with 6 files already copied and
            // mergeTotal 25, the first moved file reports 6/25.
            float progress = (float) (mergedFileCount + i) / mergeTotal;
            if (hasActivity()) {
                updateActivityProgress(null, progress, false);
            }
            if (progress > 0 && progress < 1) {
                StepProgressReporter.dispatchProgress("so", "merge", progress * 100f, null, true);
            }
        }

        UniFixSoUtils.deleteFileTree(dirFrom, null);
        mergedFileCount += fromFileList.length;
        return true;
    }

    /**
     * Counts one merge step and reports the new fraction; it is passed to
     * SoFixUtils.extractSoAddition as a callback and called after the Unity sp unzip. A mergeTotal
     * of 0 skips the division and report, and throwables are only logged so a progress fault
     * cannot fail the merge.
     */
    public final void advanceMergeProgress() {
        try {
            mergedFileCount++;
            if (mergeTotal > 0) {
                float progress = (float) mergedFileCount / mergeTotal;
                if (hasActivity()) {
                    updateActivityProgress(null, progress, false);
                }
                if (progress > 0 && progress < 1) {
                    StepProgressReporter.dispatchProgress("so", "merge", progress * 100f, null, true);
                }
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("advanceMergeProgress t: ", t, LOG_TAG_VALUE);
        }
    }

    /**
     * Unpacks so_addition.zip from the merged lib folder into the folder named by so_addition_dir,
     * using the files array from the so_addition property. An empty property means nothing was
     * deployed and counts as success; a missing target folder or any throwable counts as failure.
     */
    public boolean handleSoAddition(File readySoDir) {
        try {
            UniFixLog.debug(LOG_TAG_VALUE, "handleSoAddition -> readySoDir: " + readySoDir);

            // 1. 获取配置信息
            String soAdditionInfo = ShareFunc.getPropStr("so_addition");
            if (TextUtils.isEmpty(soAdditionInfo)) {
                return true; // 无需处理，视为成功
            }

            JSONObject jsonObject = new JSONObject(soAdditionInfo);
            JSONArray files = jsonObject.optJSONArray("files");
            String soAdditionDir = ShareFunc.getPropStr("so_addition_dir");

            if (TextUtils.isEmpty(soAdditionDir)) {
                UniFixLog.error(LOG_TAG_VALUE, "handleSoAddition -> SO_ADDITION_DIR empty");
                return false;
            }

            // 2. 委托工具类执行解压
            File zipFile = new File(readySoDir, "so_addition.zip");
            return SoFixUtils.extractSoAddition(zipFile, new File(soAdditionDir), files,
                    this::advanceMergeProgress);

        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("handleSoAddition -> t: ", t, LOG_TAG_VALUE);
        }
        return false;
    }

    /**
     * 将不在下载列表中的本地so从源目录拷贝到目标目录
     */
    public boolean copySoFiles(File from, File to, HashSet<String> exceptions) {
        // Copies the local libraries whose names are not in the download set into to, so the later
        // move from temp_diff_so only adds or replaces downloaded ones. to must not exist yet,
        // since mkdirs returns false for an existing folder; afterDownloadingSo deletes it first.
        // Sets mergeTotal to 2 * max(local count, remote count) + 1, e.g. 10 local and 12 remote
        // give 25, and mergedFileCount to the number copied.
        UniFixLog.info(LOG_TAG_VALUE, "copyFile dirFrom: " + from.getAbsolutePath() + "  dirTo: " + to.getAbsolutePath());
        File[] apkFileList = from.listFiles();
        if (apkFileList == null || !to.mkdirs()) {
            return false;
        }

        mergeTotal = 2 * Math.max(apkFileList.length, remoteSoInfos.size()) + 1;
        int count = 0;
        for (File apkFile : apkFileList) {
            // A name in the download set is skipped because the downloaded copy replaces it.
            if (exceptions == null || exceptions.contains(apkFile.getName())) {
                continue;
            }
            File dstFile = new File(to, apkFile.getName());
            if (!FileProcessingUtils.copyFile(apkFile, dstFile)) {
                return false;
            }
            count++;
            float progress = (float) count / mergeTotal;
            if (hasActivity()) {
                updateActivityProgress(null, progress, false);
            }
            if (progress > 0 && progress < 1) {
                StepProgressReporter.dispatchProgress("so", "merge", progress * 100f, null, true);
            }
        }
        mergedFileCount = count;
        return true;
    }

    /**
     * Merge phase after a verified download: unpacks the downloads into <so
     * root>/<dirName>/temp_diff_so, builds the target lib folder from unchanged local files plus
     * the downloads, rehashes it against the expected list, unpacks the Unity and so_addition
     * extras, and writes the ready config. Returns true only when that config was written. hasApk
     * is stored in the report as so_fix_after_overlay_install.
     */
    public boolean afterDownloadingSo(List<SoInfoEntity> downloadSoInfos,
                                      List<SoInfoEntity> allSoInfos, boolean hasApk, String dirName) throws Throwable {
        UniFixLog.info(LOG_TAG_VALUE, "afterDownloadingSo");
        if (contextRef.get() == null || dirName == null) {
            return false;
        }

        File diffDir = new File(UniFixSoUtils.getSoUfRootDir(contextRef.get()), dirName);
        String abiName = SoFixUtils.getCurrentAbi(contextRef.get());
        if (abiName == null) {
            return false;
        }

        // 解压到绝对路径下面
        StepProgressReporter.dispatchProgress("so", "unzip", 0f, null, true);
        File destDir = new File(diffDir, "temp_diff_so");
        UniFixLog.debug(LOG_TAG_VALUE, "afterDownloadingSo  unzip path: " + destDir.getAbsolutePath());
        // The download folder must exist; if it lists no files, extraction is skipped and still
        // counts as success.
        boolean unzipSucc = !destDir.exists() ? destDir.mkdirs() : true;
        unzipSucc = unzipSucc && this.soDownloadDir != null && this.soDownloadDir.exists();
        if (unzipSucc) {
            File[] files = this.soDownloadDir.listFiles();
            if (files != null && files.length > 0) {
                try {
                    if (hasActivity()) {
                        String unzip = ResourceUtil.getStringSafe(activityRef.get(),
                                "unifix_ufActivity_so_fix_unzip_downloaded_files", 1);
                        updateActivityProgress(unzip, 0f, false);
                    }
                    // Total bytes for the throttler: archives count by their uncompressed size,
                    // other files by their length, and so_download_list.json is left out just as
                    // it is below.
                    long totalSize = 0;
                    for (File file : files) {
                        String fileName = file.getName();
                        if ("so_download_list.json".equals(fileName)) {
                            continue;
                        }
                        if (fileName.endsWith(".so") || fileName.endsWith(".so.zip")) {
                            totalSize += SoFixUtils.getZipUncompressedSize(file);
                        } else {
                            totalSize += file.length();
                        }
                    }

                    ProgressThrottler unzipProgress = new ProgressThrottler(totalSize, progress -> this.onUnzipProgress(progress));
                    for (File file : files) {
                        String fileName = file.getName();
                        // Files ending in .so or .so.zip are unpacked as archives; every other
                        // file except the list file is copied unchanged into temp_diff_so.
                        if (fileName.endsWith(".so") || fileName.endsWith(".so.zip")) {
                            if (!SoFixUtils.unzipFileWithProgress(file, destDir, unzipProgress)) {
                                unzipSucc = false;
                                break;
                            }
                        } else {
                            UniFixLog.debug(LOG_TAG_VALUE, "afterDownloadingSo -> not so file: " + fileName);
                            if (!"so_download_list.json".equals(fileName)) {
                                if (!FileProcessingUtils.copyFileWithProgress(file,
                                        new File(destDir, fileName),
                                        unzipProgress)) {
                                    unzipSucc = false;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (UniFixLog.enabled) {
                        e.printStackTrace();
                    }
                    ExceptionLogger.logException(e, new StringBuilder("afterDownloadingSo -> e: "), LOG_TAG_VALUE);
                    unzipSucc = false;
                }
            }
        }

        // An extraction failure stops before the lib folder is touched, and the download folder is
        // not removed on this path.
        if (!unzipSucc) {
            if (errorCode == -1) {
                errorCode = SoFixUtils.buildFailureCode(13, 7);
            }
            StepProgressReporter.dispatchProgress("so", "unzip", -1f, "unzip so failed", true);
            return false;
        }
        StepProgressReporter.dispatchProgress("so", "unzip", 100f, null, true);
        UniFixLog.debug(LOG_TAG_VALUE, "afterDownloadingSo -> unzip so zip file success");
        // Names of everything downloaded, extras included, so copySoFiles does not copy local
        // versions of them.
        HashSet<String> downloadSoNameHashSet = new HashSet<String>();
        for (SoInfoEntity soinfo : downloadSoInfos) {
            downloadSoNameHashSet.add(soinfo.getName());
        }

        File soLibDir = UniFixSoUtils.getSoLibDir(diffDir, abiName);
        // local_so_dir_flag was set by whichever route built localSoInfos; it is the folder the
        // unchanged libraries come from.
        String apkSo = ShareFunc.getPropStr("local_so_dir_flag");
        if (apkSo == null) {
            return false;
        }
        File userInstallSoDir = new File(apkSo);
        StepProgressReporter.dispatchProgress("so", "merge", 0f, null, true);
        if (hasActivity()) {
            String fixing = ResourceUtil.getStringSafe(activityRef.get(),
                    "unifix_ufActivity_so_fix_fixing", 1);
            updateActivityProgress(fixing, 0f, false);
        }
        // 本地so目录与目标目录不同时，先拷贝本地未更新的so
        if (!apkSo.equals(soLibDir.getAbsolutePath())) {
            // When the source folder differs from the target, the target is cleared and refilled
            // by copySoFiles, which also sets mergeTotal; when both are the same folder, the files
            // are already in place and mergeTotal is counted from the list sizes instead.
            if (!UniFixSoUtils.deleteFileTree(soLibDir, null)) {
                return false;
            }
            if (!copySoFiles(userInstallSoDir, soLibDir, downloadSoNameHashSet)) {
                if (hasActivity()) {
                    String so_fix_failed = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_failed", 1);
                    updateActivityProgress(so_fix_failed, -1f, false);
                }
                // copy local so error
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(13, 1);
                }
                StepProgressReporter.dispatchProgress("so", "merge", -1f, "copy so failed", true);
                return false;
            }
            mergeTotal += calcMergeWeight();
        } else {
            // Same-folder case: downloads plus the larger list plus one, then the extras; e.g. 3
            // downloads, 10 local, 12 remote and a weight of 9 give 3 + 12 + 1 + 9 = 25.
            int count = downloadSoInfos.size();
            int updateCount = Math.max(localSoInfos.size(), allSoInfos.size());
            mergeTotal = count + updateCount + 1;
            mergeTotal += calcMergeWeight();
        }
        boolean over;
        // Moves the unpacked files over the target; a failure here skips verification and records
        // a merge code.
        if (updateSoFiles(destDir, soLibDir)) {
            // Expected list: the full remote list plus the extra zips, whose names are passed as
            // exceptions so createSoInfoFiltered hashes them even though they do not end in .so.
            List<SoInfoEntity> mergeSoInfos = new ArrayList<SoInfoEntity>(allSoInfos);
            HashSet<String> mergeExceptions = new HashSet<>();
            if (unitySpFilesEntity != null) {
                mergeSoInfos.add(unitySpFilesEntity);
                mergeExceptions.add("unity_sp_files.zip");
            }
            if (soAdditionEntity != null) {
                mergeSoInfos.add(soAdditionEntity);
                mergeExceptions.add("so_addition.zip");
            }
            List<SoInfoEntity> mergedSoInfos = createSoInfoFiltered(soLibDir, 1, mergeExceptions);
            // A null rehash leaves mergedSoInfos null, and getDiffSoList then returns the whole
            // expected list, so the size check below fails the merge.
            if (mergedSoInfos == null) {
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(13, 3);
                }
            }

            // Any expected entry missing or different in the lib folder fails the merge; files in
            // the folder that are not in the expected list are not checked.
            List<SoInfoEntity> retList = getDiffSoList(mergedSoInfos, mergeSoInfos);
            if (retList.size() != 0) {// 最终合并的文件和新版本的列表有差异
                if (hasActivity()) {
                    String so_fix_failed = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_failed", 1);
                    updateActivityProgress(so_fix_failed, -1f, false);
                }
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(13, 4);
                }
                StepProgressReporter.dispatchProgress("so", "merge", -1f, "check so failed", true);
                return false;
            }
            // 解析并更新信息文件
            int localSoInfoVersion = ShareFunc.getPropInt("so_update_installed_version", 0);
            int newVersion = ShareFunc.getPropInt("for_so_fix_version", 0);
            String munVersion = ShareFunc.getPropStr("so_fix_new_run_version_name", "");
            int soVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
            String contentTag = ShareFunc.getPropStr("so_update_content_tag");
            // All version properties must be positive and the content tag non-empty before
            // anything is written.
            if (localSoInfoVersion <= 0 || newVersion <= 0 || soVersionCode <= 0 || TextUtils.isEmpty(contentTag)) {
                return false;
            }
            File readyFile = UniFixSoUtils.getReadySoConfigInfoFile(contextRef.get(), dirName);
            if (readyFile == null) {
                return false;
            }

            // The Unity step runs only when unityNotRunningYet is true, and a successful unzip
            // counts as one merge step; so_addition is handled only when this step did not fail.
            boolean unityTriggered = true;
            if (Boolean.TRUE.equals(unityNotRunningYet)) {
                if (unzipUnitySpFiles(soLibDir)) {
                    // unzip success
                    advanceMergeProgress();
                } else {
                    unityTriggered = false;
                }
            }

            boolean soAdditionSucc = true;
            if (unityTriggered) {
                soAdditionSucc = handleSoAddition(soLibDir);
            }

            if (unityTriggered && soAdditionSucc) {
                StepProgressReporter.dispatchProgress("so", "merge", 100f, null, true);
                if (hasActivity()) {
                    updateActivityProgress(null, 1f, true);
                }
                // When the base and full-fix version codes match, the full-fix run version name is
                // reported; otherwise the installed app's version name.
                String base_apk_version_name = (localSoInfoVersion == newVersion) ?
                        munVersion : UniFixUtils.getAppVersionName(contextRef.get());
                String abiStr = ShareFunc.getPropStr("current_abi");
                // These entries become the ready config contents through overwriteSoConfigInfo
                // below.
                Map<String, Object> reportData = new HashMap<>();
                reportData.put("current_ctrl", dirName);
                reportData.put("current_abi", abiStr);
                reportData.put("last_so_running_version_code", ShareFunc.getPropInt("current_so_version", 0));
                reportData.put("so_version_code", soVersionCode);
                reportData.put("so_version_name", ShareFunc.getPropStr("new_so_version_name"));
                reportData.put("full_fix_apk_version_code", newVersion);
                reportData.put("full_fix_apk_version_name", munVersion);
                reportData.put("base_apk_version_code", localSoInfoVersion);
                reportData.put("base_apk_version_name", base_apk_version_name);
                reportData.put("compatible", ShareFunc.getPropStr("compatible"));
                reportData.put("so_fix_after_overlay_install", hasApk);  // 是否为覆盖安装后进行的so升级
                reportData.put("so_fix_unity_not_running_yet", unityNotRunningYet);
                reportData.put("engine_version", ShareFunc.getPropStr("engine_version"));
                reportData.put("so_fix_flag", 1);
                putSoContentTag(reportData, contentTag);
                String soAdditionRootPath = ShareFunc.getPropStr("so_addition_dir");
                if (!TextUtils.isEmpty(soAdditionRootPath)) {
                    reportData.put("so_addition_dir", soAdditionRootPath);
                    File additionZip = new File(soLibDir, "so_addition.zip");
                    reportData.put("so_addition_zip_path", additionZip.getAbsolutePath());
                }

                // 更新最新文件信息
                over = UniFixSoUtils.overwriteSoConfigInfo(readyFile, reportData);
                if (over) {
                    SoFixUtils.clearSuccessReport(contextRef.get());
                    SoFixUtils.reportSoStatusAsync(contextRef.get(), 6,
                            ShareFunc.getPropInt("current_so_version", 0),
                            ShareFunc.getPropInt("new_so_version_code", 0), -1, -1, -1);
                }
            } else {
                // A failed so_addition step gets its own code; otherwise the Unity step is the one
                // that failed.
                if (errorCode == -1) {
                    if (!soAdditionSucc) {
                        errorCode = SoFixUtils.buildFailureCode(13, 8);
                    } else {
                        errorCode = SoFixUtils.buildFailureCode(13, 6);
                    }
                }

                over = false;
                if (hasActivity()) {
                    String so_fix_failed = ResourceUtil.getStringSafe(activityRef.get(),
                            "unifix_ufActivity_so_fix_failed", 1);
                    updateActivityProgress(so_fix_failed, -1f, false);
                }
                StepProgressReporter.dispatchProgress("so", "merge", -1f, "handle side files failed", true);
            }
        } else {
            // update local so error
            over = false;
            if (errorCode == -1) {
                errorCode = SoFixUtils.buildFailureCode(13, 2);
            }
        }

        // The download folder is removed on every path that reaches here, success or not; a
        // failure in the removal is ignored.
        try {
            UniFixSoUtils.deleteFileTree(this.soDownloadDir, null);
        } catch (Throwable t) {
            // ignore
        }
        UniFixLog.info(LOG_TAG_VALUE, "<<<<<< so fix over >>>>>>");
        return over;
    }

    /**
     * Unpacks the Unity sp zip from the lib folder into a per-version folder under the app's
     * external files dir, named from unitySpMd5 and new_so_version_code. A version marker is
     * written into the lib folder first and into the target folder only after the unzip succeeded.
     * The target folder is deleted before unpacking so files from an earlier unpack do not stay
     * mixed in.
     */
    public boolean unzipUnitySpFiles(File soLibDir) {
        UniFixLog.debug(LOG_TAG_VALUE, "unzipUnitySpFiles -> readySoDir: " + soLibDir);
        boolean unzipFlag = false;
        try {
            if (contextRef.get() == null) {
                return false;
            }

            String unityZipFileHash = this.unitySpMd5;
            int soVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
            String verStr = UnityTools.joinVersion(unityZipFileHash, soVersionCode);
            File verFile = new File(soLibDir, "so_unity_sp_files_ver");
            unzipFlag = FileProcessingUtils.writeStringLocked(verFile, verStr);

            // 解压前先删除目标目录
            File il2cppVerDir = contextRef.get().getExternalFilesDir("");
            String il2cppDirName = UnityTools.buildIl2cppDirName(this.unitySpMd5, soVersionCode);
            File il2cppDir = new File(il2cppVerDir, il2cppDirName);
            // A failed delete returns false at once, even though the first marker was already
            // written.
            if (!FileProcessingUtils.deleteRecursively(il2cppDir)) {
                return false;
            }

            if (unzipFlag) {
                unzipFlag = UnityTools.unzipUnitySpFiles(soLibDir, il2cppDir);
            }

            if (unzipFlag) {
                // 写入解压完成的版本标志文件
                verFile = new File(il2cppDir, "so_unity_sp_files_ver");
                unzipFlag = FileProcessingUtils.writeStringLocked(verFile, verStr);
            }

            UniFixLog.debug(LOG_TAG_VALUE, "unzipUnitySpFiles unzipFlag: " + unzipFlag);
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("unzipUnitySpFiles e: "), LOG_TAG_VALUE);
            return false;
        }

        return unzipFlag;
    }

    /**
     * 创建SoInfoEntity并用以判断是否有更新
     */
    public List<SoInfoEntity> createSoInfoList(File dirFile, int isMerge) {
        // isMerge 0 reports parse progress, 1 reports merge progress, other values report none.
        return createSoInfoFiltered(dirFile, isMerge, null);
    }

    /**
     * @param exceptions 在存储的时候需要进行过滤的文件，用以额外添加到MD5检测列表中，
     *                   例如单独的Unity的支持包文件列表
     */
    public List<SoInfoEntity> createSoInfoFiltered(File dirFile, int isMerge, HashSet<String> exceptions) {
        // Hashes each file of the folder whose name ends in .so or is listed in exceptions,
        // recording name, md5 and size; other files are skipped. Null means the folder could not
        // be listed. With isMerge 1, mergedFileCount advances by the count of all listed files,
        // skipped ones included.
        UniFixLog.info(LOG_TAG_VALUE, "createSoInfo");

        File[] files = dirFile.listFiles();
        if (files == null) {
            return null;
        }

        List<SoInfoEntity> soInfos = new ArrayList<>(files.length);
        SoInfoEntity soInfo = null;
        for (int i = 0; i < files.length; i++) {
            File tempFile = files[i];
            String sopath = tempFile.getAbsolutePath();
            // isCompress marks a listed non-.so file, such as an extra zip, so it still joins the
            // hash list.
            boolean isCompress = exceptions != null && exceptions.contains(tempFile.getName());
            if (!sopath.endsWith(".so") && !isCompress) {
                UniFixLog.debug(LOG_TAG_VALUE, "createSoInfo -> not so file: " + sopath);
                continue;
            }
            soInfo = new SoInfoEntity(tempFile.getName());
            soInfo.setHash(FileUtil.getFileMd5(tempFile.getAbsolutePath()));
            soInfo.setSize(tempFile.length());
            soInfos.add(soInfo);
            if (isMerge == 0) {
                // Parse fraction (N + i) / (files + 1 + N) with N = totalSoCount from extraction;
                // N = 4 and 4 files give 4/9 to 7/9, following extraction's 1/9 to 4/9.
                float progress = (float) (totalSoCount + i) / ((files.length + 1) + totalSoCount);
                if (hasActivity()) {
                    updateActivityProgress(null, progress, false);
                }
                if (progress > 0 && progress < 1) {
                    StepProgressReporter.dispatchProgress("so", "parse", progress * 100f, null, true);
                }
            } else if (isMerge == 1) {
                // Merge fraction continues from mergedFileCount over mergeTotal, in the same way
                // as updateSoFiles.
                float progress = (float) (mergedFileCount + i) / mergeTotal;
                if (hasActivity()) {
                    updateActivityProgress(null, progress, false);
                }
                if (progress > 0 && progress < 1) {
                    StepProgressReporter.dispatchProgress("so", "merge", progress * 100f, null, true);
                }
            }
        }
        if (isMerge == 1) {
            this.mergedFileCount += files.length;
        }
        return soInfos;
    }

    public void updateActivityProgress(final String title, final float progressf,
                                       final boolean isFinish) {
        // Entry point for every progress bar update, with progressf as a fraction; off the main
        // thread the update is posted with runOnUiThread, and throwables are logged, never
        // rethrown.
        try {
            if (!hasActivity()) {
                return;
            }
            UniFixLog.info(LOG_TAG_VALUE, "updatePathActivityProgress  text: " + title + "  progress: " + progressf);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updatePatchUi(title, progressf, isFinish);
            } else {
                this.activityRef.get().runOnUiThread(() -> updatePatchUi(title, progressf, isFinish));
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("updatePathActivityProgress -> t: ", t, LOG_TAG_VALUE);
        }
    }

    /**
     * Turns the fraction into a percent and clamps it: isFinish forces 100, otherwise anything at
     * or above 100 becomes 99 so only a finish shows full, and negatives become 0. E.g. 0.995
     * gives 99, 1.2 gives 99, and the failure value -1 gives 0.
     */
    public void updatePatchUi(String title, float progressf, boolean isFinish) {
        try {
            if (!hasActivity()) {
                return;
            }
            int progress = (int) (progressf * 100);
            if (isFinish) {
                progress = 100;
            } else if (progress >= 100) {
                progress = 99;
            }
            progress = Math.max(0, progress);
            this.activityRef.get().progressUtil.updateContent(title);
            this.activityRef.get().progressUtil.updateProgress(progress);
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("updatePatch -> t: ", t, LOG_TAG_VALUE);
        }
    }

    /**
     * Receives verification progress from the SoFileVerifier as a fraction and forwards it to the
     * bar and to the match step, leaving the 0 and 1 bounds to handleDownloadResult's own reports.
     */
    @Override
    public void onProgress(double value) {
        float progressf = (float) value;
        try {
            updateActivityProgress(null, progressf, false);
            if (value > 0 && value < 1) {
                StepProgressReporter.dispatchProgress("so", "match", progressf * 100f, null, true);
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("onCheckProgress -> t: ", t, LOG_TAG_VALUE);
        }
    }

    /**
     * Called by the ProgressThrottler created in afterDownloadingSo with a fraction of the total
     * bytes; unlike the other steps it passes every value on, bounds included.
     */
    private void onUnzipProgress(float progress) {
        try {
            if (hasActivity()) {
                updateActivityProgress(null, progress, false);
            }
            StepProgressReporter.dispatchProgress("so", "unzip", progress * 100f, null, true);
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Given to SoDownloader.startDownload; when success is false, handleDownloadResult adds 120000
     * to the code for errorCode.
     */
    public interface SoDownloadCallback {
        void onDownloadComplete(boolean success, int code);
    }

    /**
     * Receives the outcome and the final error code from onSoFixFinished.
     */
    public interface SoFixFinishListener {
        void onSoFixFinished(boolean isSuccess, int errorCode);
    }

}
