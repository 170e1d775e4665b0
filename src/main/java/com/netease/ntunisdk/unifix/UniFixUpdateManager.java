/*
 * Decides how an app update should proceed. queryUpdate posts the device state to the update
 * server, parses the returned config, and combines that config with the local record files to
 * produce an integer status code. On the way it checks the config against the installed package
 * (matchConfigInfo), handles overlay-install and uncontrollable-version answers, derives fallback
 * actions from markers and failure counters, and prunes the download directory down to the files
 * still needed. tryPatchApk later merges the installed APK with a downloaded diff and reports
 * progress through a Handler. Most results are persisted as ShareFunc properties, so later steps
 * read what earlier ones wrote. The singleton's fields urlPath, justDownloadFullApk,
 * fallbackFullApkProtected and fallbackScene are set during queryUpdate and are only meaningful
 * after it runs.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.hdpsv2.ApkPatchTask;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.FallbackStrategy;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;
import com.netease.ntunisdk.unifix.thread.UiThread;
import com.netease.ntunisdk.unifix.util.AlertDialog2;
import com.netease.ntunisdk.unifix.util.ApkPatchBridge;
import com.netease.ntunisdk.unifix.util.CompatibilityInfoCache;
import com.netease.ntunisdk.unifix.util.DownloadSizeChecker;
import com.netease.ntunisdk.unifix.util.DynamicBgImageUtil;
import com.netease.ntunisdk.unifix.util.FallbackInAppDownloadMarker;
import com.netease.ntunisdk.unifix.util.FileUtil;
import com.netease.ntunisdk.unifix.util.HttpUtils;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.TimeStatistics;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.UnifixReporter;
import com.netease.ntunisdk.unifix.util.VerifyInfoUtils;
import com.netease.ntunisdk.unifix.util.VersionInfoStore;
import com.netease.ntunisdk.unifix_hotfix_library.util.CompatibilityRangeReader;
import com.netease.ntunisdk.unifix_hotfix_library.util.RollbackCrashControl;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UpdateFailureCodes;
import com.lanbeno.tools.ZipPrint;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance. Its instance fields carry state between
 * queryUpdate, matchConfigInfo and the fallback helpers, and the instance methods do not
 * synchronize on them.
 */
public class UniFixUpdateManager {

    public static final String TAG = "UniFixMatchPatch";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile UniFixUpdateManager instance;
    /**
     * Gates the low-storage dialog in matchConfigInfo. It is cleared before the dialog is posted,
     * so repeated failed matches show it once until setStorageDialogEnabled(true) or
     * restoreStorageDialogIf(true) turns it back on.
     */
    public static volatile boolean storageDialogEnabled = true;
    /**
     * Update endpoint of the latest queryUpdate call; matchConfigInfo passes it on to
     * reportFilterCode.
     */
    public String urlPath;
    /**
     * True when the config's download scores favour the full APK over diff plus patch, or when a
     * fallback in-app resume was prepared. matchConfigInfo resets it on every call. queryUpdate
     * uses it to keep the new APK's md5-hex folder during cleanup and to skip the
     * fallback-action-2 branch.
     */
    public boolean justDownloadFullApk;

    /**
     * 热修复降级（fallback）相关状态
     */
    public boolean fallbackFullApkProtected;

    // patch 进度轮询定时器（每 1.5s 一次）
    public Timer progressTimer;

    /**
     * Scene stored by the last computeTriggeredFallbackAction call. It is -1 when nothing
     * triggered, 2 for the merge-failure counter, and otherwise the marker's scene, or 1 for the
     * download-failure counter.
     */
    public int fallbackScene = -1;

    /**
     * Immutable result of parseNewApkInfo. It holds either the target version from the config or,
     * when no real upgrade applies, the running version with overlayInstallation false.
     */
    public static final class UpdateTarget {
        public final int newApkVersionCode;
        public final String newApkVersionName;
        public final boolean overlayInstallation;

        public UpdateTarget(int newApkVersionCode, String newApkVersionName, boolean overlayInstallation) {
            this.newApkVersionCode = newApkVersionCode;
            this.newApkVersionName = newApkVersionName;
            this.overlayInstallation = overlayInstallation;
        }
    }

    // 单例模式
    public static UniFixUpdateManager getInstance() {
        // Double-checked locking. The unsynchronized first check avoids taking the class lock once
        // the instance exists, and the second check inside the lock stops two racing threads from
        // each constructing one.
        if (null == instance) {
            synchronized (UniFixUpdateManager.class) {
                if (null == instance) {
                    instance = new UniFixUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized together with the setter, so reads and writes of the flag on different threads
     * go through the same class lock.
     */
    public synchronized static boolean isStorageDialogEnabled() {
        return storageDialogEnabled;
    }

    public synchronized static void setStorageDialogEnabled(boolean isEnabled) {
        storageDialogEnabled = isEnabled;
    }

    /**
     * Plain ternary helper used to pick status and version codes, e.g.
     * chooseInt(overlayUpdateOptional == 1, 18, 14) gives 18 only for an optional overlay.
     */
    public static int chooseInt(boolean condition, int trueValue, int falseValue) {
        return condition ? trueValue : falseValue;
    }

    /**
     * Accepts only a single path component: empty, ".", ".." and anything containing '/' or '\'
     * are rejected. A name taken from config or from a URL therefore cannot point outside the
     * directory it is joined to. For example "game.apk" passes, while "../game.apk" and
     * "sub/game.apk" fail.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Re-enables the storage dialog only when the caller passes true; false leaves the current
     * flag as it is.
     */
    public static void restoreStorageDialogIf(boolean condition) {
        if (condition) {
            setStorageDialogEnabled(true);
        }
    }

    /**
     * Returns true only when every condition holds: API level below 23, overlayInstallation equal
     * to 0, an x86 device, and a base APK without x86 native libraries. Any failed condition
     * returns false early. matchConfigInfo rejects the config when this returns true.
     */
    public static boolean isNonsupportHotFix(int overlayInstallation, Context context) {
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.M) {
            UniFixLog.info(TAG, "isNonsupportHotFix : api = " + api + " more than 23");
            return false;
        }

        // Any non-zero overlay value skips the device and library checks.
        if (overlayInstallation != 0) {
            UniFixLog.info(TAG, "isNonsupportHotFix : overlayInstallation = " + overlayInstallation + " is not 0");
            return false;
        }

        if (!UniFixUtils.isX86Equipment()) {
            UniFixLog.info(TAG, "isNonsupportHotFix : no x86 Equipment");
            return false;
        }

        // Path of the installed base APK, which is inspected for x86 .so entries.
        String oldApkPath = UniFixDataFiles.getBaseApkPath(context);
        UniFixLog.info(TAG, "isNonsupportHotFix oldApkPath : " + oldApkPath);

        if (!UniFixUtils.isNoExistX86So(oldApkPath)) {
            UniFixLog.info(TAG, "isNonsupportHotFix : exist x86 so");
            return false;
        }

        UniFixLog.info(TAG, "isNonsupportHotFix : is no support hotfix equipment");
        return true;
    }

    /**
     * Posts a filter report (request type 3 with the given failure code) to the post_url_path
     * property. Every exception is swallowed, so a failed report never interrupts the caller.
     */
    public static void reportFilterCode(final Context context, final String configInfoStr,
                                        final String urlPath, final int newApkVersionCode, final int filterCode) {
        UniFixLog.info(TAG, "reportFilter filter code: " + filterCode);

        // Android forbids network I/O on the main thread. On the main looper the same request
        // therefore runs on a new background thread; from any other thread it runs inline and
        // blocks until the post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> {
                try {
                    String requestJson = PostRequestHelper.getInstance().getRequestJson(context,
                            configInfoStr, 3, newApkVersionCode, filterCode);
                    String postUrlPathFilter = ShareFunc.getPropStr("post_url_path", "");
                    HttpUtils.sendPostData(postUrlPathFilter, requestJson, null);
                } catch (Exception ignored) {
                }
            }).start();
        } else {
            try {
                String requestJson = PostRequestHelper.getInstance().getRequestJson(context,
                        configInfoStr, 3, newApkVersionCode, filterCode);
                String postUrlPathFilter = ShareFunc.getPropStr("post_url_path", "");
                HttpUtils.sendPostData(postUrlPathFilter, requestJson, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 解析更新配置 JSON 中的新版本目标信息。
     *
     * <p>若预下载、不允许热修复或无新版本号，则返回当前版本；
     * 否则返回新版本号、版本名与覆盖安装标志。
     */
    public static UpdateTarget parseNewApkInfo(
            JSONObject configJson, int currentVersionCode, String currentVersionName)
            throws JSONException {
        // getInt and getString throw JSONException when new_apk_version_code,
        // new_apk_version_name, pre_download or allow_unifix is missing, and the exception
        // propagates to the caller; only overlay_installation is optional.
        int newApkVersionCode = configJson.getInt("new_apk_version_code");
        String newApkVersionName = configJson.getString("new_apk_version_name");

        int newVerCode;
        String newVerName;
        boolean overlayInstallation;
        int preDownload = configJson.getInt("pre_download");

        // Any of these conditions means there is no real target version. For example,
        // pre_download=1 with a new code of 120 still yields the running code (say 100) and
        // overlay false, so so-fix decisions use the running version.
        if (preDownload == 1 || configJson.getInt("allow_unifix") == 0 || newApkVersionCode == 0) {
            newVerCode = currentVersionCode;
            newVerName = currentVersionName;
            overlayInstallation = false;
        } else {
            newVerCode = newApkVersionCode;
            newVerName = newApkVersionName;
            // Only an explicit 1 counts as an overlay install; a missing key or any other value
            // gives false.
            overlayInstallation = configJson.optInt("overlay_installation", 0) == 1;
        }
        return new UpdateTarget(newVerCode, newVerName, overlayInstallation);
    }

    /**
     * 用旧包与差分包合成新包，并通过 handler 发送合成进度。
     *
     * @return 合成成功返回 {@code true}
     */
    public boolean tryPatchApk(Context context, String diffPath, final Handler progressHandler) {
        UniFixLog.info(TAG, "tryPatchApk...");
        // The merge reads the installed base APK; without its path there is nothing to patch and
        // the method returns false.
        String oldApkPath = UniFixDataFiles.getBaseApkPath(context);
        UniFixLog.info(TAG, "tryPatchApk oldApkPath : " + oldApkPath);
        if (TextUtils.isEmpty(oldApkPath)) {
            return false;
        }
        // new_apk_name must be a single file name and new_apk_md5 must be non-empty.
        // matchConfigInfo writes both, so this method relies on a successful match of the current
        // config.
        if (!isPlainFileName(ShareFunc.getPropStr("new_apk_name", ""))) {
            return false;
        }
        if (TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_md5", ""))) {
            return false;
        }
        // The output goes to a file named by new_apk_name inside the new-APK directory, which is
        // created here if absent.
        String newApkDir = UniFixUtils.getNewApkDir(context);
        File newApkDirFile = new File(newApkDir);
        if (!newApkDirFile.exists()) {
            newApkDirFile.mkdirs();
        }
        String separator = File.separator;
        String uniFixApkPath = newApkDir + separator + ShareFunc.getPropStr("new_apk_name");
        // Expected final size used for progress. A missing property yields 1, which keeps the
        // division below defined.
        final long newApkSize = ShareFunc.getPropLong("new_apk_size", 1L);
        UniFixLog.debug(TAG, "tryPatchApk newApkSize: " + newApkSize);
        UniFixLog.debug(TAG, "tryPatchApk uniFixApkPath: " + uniFixApkPath);
        // Progress is tracked only when a handler is given. An initial 0 is sent immediately; then
        // a Timer polls the growing output file every 1.5 s, first after 1.5 s, and sends message
        // 4001 with the percentage in arg1.
        if (progressHandler != null) {
            final File patchedFile = new File(uniFixApkPath);
            Message message = Message.obtain();
            message.what = 4001;
            message.arg1 = 0;
            progressHandler.sendMessage(message);
            (progressTimer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        UniFixLog.debug(TAG, "tryPatchApk patched length: " + patchedFile.length());
                        // Percentage of bytes written so far, e.g. 30,000,000 of 60,000,000 bytes
                        // gives 50.0. It is capped at 99, so 100 is only ever sent after
                        // patchResult is 0.
                        double progress = (double) patchedFile.length() / (double) newApkSize * 100.0;
                        UniFixLog.debug(TAG, "tryPatchApk progress: " + progress);
                        if (progress >= 100.0) {
                            progress = 99.0;
                        }
                        // Step progress is dispatched only once bytes exist, while the handler
                        // receives every tick, including 0.
                        if (progress > 0.0) {
                            StepProgressReporter.dispatchProgress("apk", "apk_patch", (float) progress, null, true);
                        }
                        Message progressMessage = Message.obtain();
                        progressMessage.what = 4001;
                        progressMessage.arg1 = (int) progress;
                        progressHandler.sendMessage(progressMessage);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }, 1500L, 1500L);
        }
        TimeStatistics.startPatch();
        int patchResult = -1;
        // diff_arithmetic selects the merge engine: 1 uses ApkPatchBridge with a temp folder under
        // external files, and 2 uses ApkPatchTask. Any other value leaves patchResult at -1, so
        // the method fails.
        if (ShareFunc.getPropInt("diff_arithmetic", -1) == 1) {
            patchResult = ApkPatchBridge.applyPatch(oldApkPath, diffPath, uniFixApkPath, 10485760L,
                    context.getExternalFilesDir(null) + separator + "temp", 1);
        } else if (ShareFunc.getPropInt("diff_arithmetic", -1) == 2) {
            patchResult = new ApkPatchTask(new File(oldApkPath), new File(diffPath), new File(uniFixApkPath), null).execute();
        }
        UniFixLog.info(TAG, "tryPatchApk patchResult : " + patchResult);
        // The timer is cancelled and cleared before the result is handled, so no late tick sends a
        // progress message after the final 100 or after a failure.
        Timer timer = progressTimer;
        if (timer != null) {
            timer.cancel();
        }
        progressTimer = null;
        // The raw result code is persisted for later reporting; 0 is the only value treated as
        // success.
        ShareFunc.setPropInt("patch_result_code", patchResult);
        TimeStatistics.endPatch(patchResult);
        if (patchResult == 0) {
            if (progressHandler != null) {
                Message message = Message.obtain();
                message.what = 4001;
                message.arg1 = 100;
                progressHandler.sendMessage(message);
            }
            return true;
        }
        // Only failures close the full-update timing here, marking it unsuccessful.
        if (context != null) {
            TimeStatistics.endFullUpdate(context, false);
        }
        return false;
    }

    /**
     * 处理覆盖安装场景。
     *
     * <p>当 other 信息与新配置的 APK 名和 MD5 一致且下载目录中已存在对应文件时，
     * 返回对应的安装状态码；否则返回 -1，由外层继续正常的更新流程。
     */
    public final int handleOverlayInstall(String otherInfoStr, String configInfoStr,
                                          String apkConfigInfoStr, String dir) {
        UniFixLog.info(TAG, "handleOverlayInstall ");
        // Acts only when the stored other-info has a non-zero overlay_install_status and its
        // new_apk_name and new_apk_md5 both equal the fresh config's. For example, a stored md5 X
        // against a config md5 Y falls through to -1.
        if (VerifyInfoUtils.getIntAttribute("overlay_install_status", otherInfoStr, 0) != 0) {
            String old_new_apk_name = VerifyInfoUtils.getStringAttribute("new_apk_name", otherInfoStr, "");
            String old_new_apk_md5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", otherInfoStr, "");
            String new_new_apk_name = VerifyInfoUtils.getStringAttribute("new_apk_name", configInfoStr, "");
            String new_new_apk_md5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", configInfoStr, "");
            if (!UniFixUtils.isNullOrNil(old_new_apk_name, old_new_apk_md5)
                    && old_new_apk_name.equals(new_new_apk_name)
                    && old_new_apk_md5.equals(new_new_apk_md5)) {
                // The new APK sits in a folder under dir named by the hex form of its md5, and the
                // named file must exist there.
                String newApkPath = dir + File.separator + UniFixUtils.getHashHex(new_new_apk_md5);
                if (VerifyInfoUtils.fileExists(newApkPath, old_new_apk_name)) {
                    UniFixLog.info(TAG, "directly overlay install");
                    List<String> dirList = new ArrayList<>(); // 保留集合中的文件，目录下其它文件删除
                    if (!TextUtils.isEmpty(old_new_apk_md5)) {
                        dirList.add(UniFixUtils.getHashHex(old_new_apk_md5)); // 文件夹名字 - 新包md5 - hex
                    }
                    // Cleanup keeps the fixed info files, this APK's md5-hex folder, and the
                    // folder for apkConfigInfoStr's new_apk_md5 when one is present.
                    deleteNeedlessFile(dir, apkConfigInfoStr, dirList);
                    int forcedInstallation = VerifyInfoUtils.getIntAttribute("forced_installation", configInfoStr, 0);

                    // forced_installation 0 maps to 13 and any other value to 14; queryUpdate
                    // returns these codes unchanged.
                    if (0 == forcedInstallation) {
                        return 13;
                    } else {
                        return 14;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 处理不可控版本：请求不可控版本接口，命中覆盖更新时准备全量包下载信息。
     */
    public final int handleUncontrollableVer(String requestJson, String dir,
                                             String applicationInfoStr, boolean isOtherVerBeyondOldVer,
                                             JSONObject configJson, boolean isCrashRollback) {
        UniFixLog.info(TAG, "handleUncontrollableVer requestJson : " + requestJson);
        // With no get_uncontrollable_url_path configured, the whole branch returns -1, and the
        // callers then continue their own flow.
        String postUncontrollableUrlPath = ShareFunc.getPropStr("get_uncontrollable_url_path", "");
        if (TextUtils.isEmpty(postUncontrollableUrlPath)) {
            return -1;
        }

        String resultUncontrollable = HttpUtils.sendPostData(postUncontrollableUrlPath, requestJson, null);
        UniFixLog.info(TAG, "queryUpdate: resultUncontrollable : " + resultUncontrollable);

        // "-1" is the request-failed result and maps to 16. On the crash path the directory is
        // first pruned down to the fixed info files.
        if ("-1".equals(resultUncontrollable)) {
            if (isOtherVerBeyondOldVer) {
                deleteNeedlessFile(dir, null, null);
            }
            return 16;
        }

        // Defaults used when the response has no data: forced 0, prompt 1, behavior 0, no PCDN and
        // no background image.
        String infoUncon = "";
        int forcedInstallationUncon = 0;
        int unforcePromptUpdate = 1;
        String customField = "";
        int downloadBehavior = 0;
        int withPcdn = 0;
        String backgroundImageUrl = "";

        try {
            JSONObject jsonObjectUncon = new JSONObject(resultUncontrollable);
            int codeUncon = jsonObjectUncon.has("code") ? jsonObjectUncon.getInt("code") : -1;
            String msgUncon = jsonObjectUncon.has("msg") ? jsonObjectUncon.getString("msg") : "";

            if (jsonObjectUncon.has("data")) {
                JSONObject jsonDataUncon = jsonObjectUncon.getJSONObject("data");
                infoUncon = jsonDataUncon.toString();
                JSONObject jsonConfigUncon = jsonDataUncon.getJSONObject("config");
                // A missing forced_installation reads as -1, which later lands in the forced
                // return 10 rather than the optional 17.
                forcedInstallationUncon = jsonConfigUncon.optInt("forced_installation", -1);
                downloadBehavior = jsonConfigUncon.optInt("download_behavior", 0);
                int faultTolerance = 0;

                // The offered full-package version code and name are saved as
                // new_full_apk_version_*.
                int latestNewApkVersionCode = jsonConfigUncon.optInt("new_apk_version_code", 0);
                ShareFunc.setPropInt("new_full_apk_version_code", latestNewApkVersionCode);

                // lite 包强制安装，且不启用容错
                if (UniFixLiteActivity.sIsLitePackage) {
                    forcedInstallationUncon = 1;
                } else {
                    faultTolerance = jsonConfigUncon.optInt("fault_tolerance", 0);
                }

                ShareFunc.setPropInt("latest_download_fault_tolerance", faultTolerance);
                String newApkVersionName = jsonConfigUncon.optString("new_apk_version_name");
                ShareFunc.setPropStr("new_full_apk_version_name", newApkVersionName);

                backgroundImageUrl = jsonConfigUncon.optString("background_image_download_address");
                unforcePromptUpdate = jsonConfigUncon.optInt("unforce_prompt_update", 1);
                withPcdn = jsonConfigUncon.optInt("with_pcdn", 0);
                customField = jsonConfigUncon.optString("custom_field", "");
            }

            UniFixLog.info(TAG, "queryUpdate codeUncon | msgUncon | infoUncon : "
                    + codeUncon + " | " + msgUncon + " | " + infoUncon);

            // 200（成功返回 Code 码值）
            if (codeUncon != 200) {
                return -1;
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("queryUpdate Exception: "), TAG);
            return -1;
        }

        // is_overlay_update is persisted before the check, so a 0 is stored too. Only an explicit
        // 1 continues.
        int overlayUpdate = VerifyInfoUtils.getIntAttribute("is_overlay_update", infoUncon, 0);
        ShareFunc.setPropInt("is_overlay_update", overlayUpdate);
        if (overlayUpdate != 1) {
            return -1;
        }
        // Records whether this overlay update came from the crash path; queryUpdate resets the
        // property to 0 on every run.
        ShareFunc.setPropInt("uncontrollable_ver_from_crash_rollback", isCrashRollback ? 1 : 0);

        // Address, size and md5 are stored, the md5 under both apk_md5 and new_apk_md5, which
        // replaces the diff config's value so md5-hex folder lookups now refer to this full
        // package. overlay_update_optional is 1 only when forced is exactly 0.
        String localApkDownloadAddress = VerifyInfoUtils.getStringAttribute("apk_download_address", infoUncon, "");
        ShareFunc.setPropStr("apk_download_address", localApkDownloadAddress);
        long localApkSize = VerifyInfoUtils.getLongAttribute("apk_size", infoUncon, 0L);
        ShareFunc.setPropLong("apk_size", localApkSize);
        String localApkMd5 = VerifyInfoUtils.getStringAttribute("apk_md5", infoUncon, "");
        ShareFunc.setPropStr("apk_md5", localApkMd5);
        ShareFunc.setPropStr("new_apk_md5", localApkMd5);
        ShareFunc.setPropStr("new_apk_md5_hex", UniFixUtils.getHashHex(localApkMd5));
        ShareFunc.setPropInt("overlay_update_optional", forcedInstallationUncon == 0 ? 1 : 0);

        // An empty address or md5, or a size of 0, returns -1, with the properties above already
        // written.
        if (UniFixUtils.isNullOrNil(localApkDownloadAddress, localApkMd5) || localApkSize == 0L) {
            return -1;
        }

        // Pruning keeps this package's md5-hex folder. On the crash path nothing else is kept;
        // otherwise the folder for applicationInfoStr's new_apk_md5 is kept as well.
        List<String> dirList = new ArrayList<>();
        dirList.add(UniFixUtils.getHashHex(localApkMd5));
        if (isOtherVerBeyondOldVer) {
            deleteNeedlessFile(dir, null, dirList);
        } else {
            deleteNeedlessFile(dir, applicationInfoStr, dirList);
        }
        ShareFunc.getPropStr("config_info_str", "");

        // Other-info written by an earlier run, used below to detect an overlay package that was
        // already downloaded.
        String infoStr = VerifyInfoUtils.readFileText(dir + File.separator + "unifixOther.info");

        String apkName;
        try {
            URL url = new URL(localApkDownloadAddress);
            // The file name is the last segment of the URL's file part; e.g. a path of
            // /pkg/v2/game.apk gives game.apk. It must pass isPlainFileName, and an unparsable URL
            // also returns -1.
            apkName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
            if (!isPlainFileName(apkName)) {
                return -1;
            }
            ShareFunc.setPropStr("apk_name", apkName);
            ShareFunc.setPropStr("new_apk_name", apkName);
        } catch (MalformedURLException e) {
            return -1;
        }

        // A full-package overlay update turns off the so-fix flag that queryUpdate may have set.
        ShareFunc.setPropInt("is_so_fix_flag", 0);
        if (!TextUtils.isEmpty(backgroundImageUrl)) {
            DynamicBgImageUtil.bgUrl = backgroundImageUrl;
        }

        ShareFunc.setPropInt("unforce_prompt_update", unforcePromptUpdate);
        ShareFunc.setPropInt("with_pcdn", withPcdn);
        ShareFunc.setPropStr("apk_update_extra", customField);
        // ================ 检查是否直接覆盖安装 ================
        int overlayInstallationStatus = VerifyInfoUtils.getIntAttribute("overlay_install_status", infoStr, 0);
        // If an earlier run already holds this exact package (same name and md5, file present),
        // the method returns at once: 18 when that run recorded overlay_update_optional 1,
        // otherwise 14.
        if (overlayInstallationStatus != 0) {
            String old_new_apk_name = VerifyInfoUtils.getStringAttribute("new_apk_name", infoStr, "");
            String old_new_apk_md5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", infoStr, "");
            if (!UniFixUtils.isNullOrNil(old_new_apk_name, old_new_apk_md5)) {
                if (old_new_apk_name.equals(apkName)
                        && old_new_apk_md5.equals(localApkMd5)) {
                    String newApkPath = dir + File.separator + UniFixUtils.getHashHex(localApkMd5);
                    if (VerifyInfoUtils.fileExists(newApkPath, apkName)) {
                        UniFixLog.info(TAG, "handleUncontrollableVer directly overlay install");
                        int overlayUpdateOptional = VerifyInfoUtils.getIntAttribute("overlay_update_optional", infoStr, 0);
                        return chooseInt(overlayUpdateOptional == 1, 18, 14);
                    }
                }
            }
        }
        // ================ 检查是否直接覆盖安装 end ================
        if (forcedInstallationUncon == 0) {
            // An optional update (forced exactly 0) stores download_behavior and returns 17. Any
            // other value, including -1 and the lite override of 1, returns 10.
            UniFixLog.debug(TAG, "handleUncontrollableVer downloadBehavior = " + downloadBehavior);
            ShareFunc.setPropInt("download_behavior", downloadBehavior);
            return 17;
        } else {
            return 10;
        }
    }

    /**
     * 删除下载目录中不再需要的文件。
     *
     * <p>保留以下文件，其余全部删除：
     * <ul>
     *   <li>unifixApkConfig.info、unifixApkConfigBackup.info</li>
     *   <li>unifixOther.info、unifixOtherBackup.info、unifixApplication.info</li>
     *   <li>已上报目录 {@code reported}</li>
     *   <li>{@code otherApkNameList} 中指定的其它保留文件（可为 null）</li>
     *   <li>{@code configStr} 中 {@code new_apk_md5} 对应的目录（可为 null 或空）</li>
     * </ul>
     *
     * @param dir              下载/数据目录路径
     * @param configStr        配置 JSON 字符串，用于提取需保留的 apk md5 目录（可为 null）
     * @param otherApkNameList 其它需要保留的文件名列表（可为 null）
     * @return 删除操作是否成功
     */
    public final boolean deleteNeedlessFile(String dir, String configStr, List<String> otherApkNameList) {
        UniFixLog.info(TAG, "deleteNeedlessFile infoStr : " + configStr);

        // An empty dir returns false without touching the file system.
        if (TextUtils.isEmpty(dir)) {
            UniFixLog.info(TAG, "deleteNeedlessFile: dir is null");
            return false;
        }

        // The keep list holds bare entry names inside dir, not paths. Md5 values are added in
        // their getHashHex form because download folders in this class are named that way.
        ArrayList<String> dirList = new ArrayList<>();
        dirList.add("unifixApkConfig.info");
        dirList.add("unifixApkConfigBackup.info");
        dirList.add("unifixOther.info");
        dirList.add("unifixOtherBackup.info");
        dirList.add("unifixApplication.info");
        dirList.add("reported");

        // A null or empty caller list adds nothing beyond the fixed names.
        if (otherApkNameList != null && otherApkNameList.size() > 0) {
            for (String apkName : otherApkNameList) {
                dirList.add(apkName);
            }
        }

        // A null or empty configStr, or one without new_apk_md5, keeps no APK folder.
        if (!TextUtils.isEmpty(configStr)) {
            String newApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", configStr, "");
            if (!TextUtils.isEmpty(newApkMd5)) {
                String moveHexName = UniFixUtils.getHashHex(newApkMd5);
                UniFixLog.info(TAG, "deleteNeedlessFile: newApkMd5 = " + moveHexName);
                dirList.add(moveHexName);
            }
        }

        return FileUtil.deletePathExcept(dir, dirList);
    }

    /**
     * 按场景取降级操作：无降级策略时返回 2，合并失败场景取合并失败操作，否则取下载失败操作。
     */
    public final int getFallbackAction(FallbackConfig fallbackConfig, int scene) {
        // No config, or a config without a strategy, yields 2, the value isMergeFallbackTriggered
        // tests for. A matched marker without a strategy therefore still counts as a merge
        // fallback.
        if (fallbackConfig == null || !fallbackConfig.hasFallbackStrategy()) {
            return 2;
        }

        FallbackStrategy strategy = fallbackConfig.getFallbackStrategy();
        // Scene 2 selects the merge-failed action; every other scene, including 1 and -1, selects
        // the download-failed action.
        if (scene == 2) {
            return strategy.getMergeFailedAction();
        }

        return strategy.getDownloadFailedAction();
    }

    /**
     * 计算触发的降级操作：降级标记匹配，或下载/合并失败次数达到阈值。
     *
     * <p>此方法有副作用：会设置 {@link #fallbackScene} 字段。
     *
     * @return 触发的降级操作，未触发返回 -1
     */
    public final int computeTriggeredFallbackAction(Context context, String configStr, boolean checkMatchingConfig) {
        // A matching in-app download marker wins. Otherwise the download-failure counter is
        // checked before the merge-failure counter, and with neither reached both action and scene
        // are -1. Example: 3 download failures against a threshold of 3 give the download-failed
        // action with scene 1, even if merge failures also reached their threshold.
        int triggeredScene = 1;
        int triggeredAction;
        // The ternary only forwards checkMatchingConfig to the marker check.
        boolean windowMatched = checkMatchingConfig
                ? FallbackInAppDownloadMarker.checkDownloadingMarker(context, configStr, true)
                : FallbackInAppDownloadMarker.checkDownloadingMarker(context, configStr, false);
        FallbackConfig fallbackConfig = FallbackConfig.getInstance();

        if (windowMatched) {
            triggeredScene = FallbackInAppDownloadMarker.getScene(context);
            triggeredAction = getFallbackAction(fallbackConfig, triggeredScene);
            UniFixLog.info(TAG, "computeTriggeredFallbackAction: marker matched, scene=" + triggeredScene
                    + ", action=" + triggeredAction);
        } else if (fallbackConfig.hasFallbackStrategy()) {
            FallbackStrategy strategy = fallbackConfig.getFallbackStrategy();
            UpdateSessionCounter counter = UpdateSessionCounter.getInstance();
            boolean downloadLimitReached = counter.getDownloadFailCount() >= strategy.getDownloadFailedThreshold();
            boolean mergeLimitReached = counter.getMergeFailCount() >= strategy.getMergeFailedThreshold();

            if (downloadLimitReached) {
                triggeredAction = strategy.getDownloadFailedAction();
                UniFixLog.info(TAG, "computeTriggeredFallbackAction: download fail counter reached, count="
                        + counter.getDownloadFailCount() + ", threshold=" + strategy.getDownloadFailedThreshold()
                        + ", action=" + triggeredAction);
            } else if (mergeLimitReached) {
                triggeredScene = 2;
                triggeredAction = strategy.getMergeFailedAction();
                UniFixLog.info(TAG, "computeTriggeredFallbackAction: merge fail counter reached, count="
                        + counter.getMergeFailCount() + ", threshold=" + strategy.getMergeFailedThreshold()
                        + ", action=" + triggeredAction);
            } else {
                triggeredAction = -1;
                triggeredScene = -1;
            }
        } else {
            triggeredAction = -1;
            triggeredScene = -1;
        }

        // fallbackScene is overwritten on every call, so a later call, for example through
        // isMergeFallbackTriggered, replaces the scene computed earlier in queryUpdate.
        fallbackScene = triggeredScene;
        return triggeredAction;
    }

    public int getFallbackScene() {
        return fallbackScene;
    }

    /**
     * 判断触发的降级操作是否为 2。
     */
    public final boolean isMergeFallbackTriggered(Context context, String configStr, boolean checkMatchingConfig) {
        // Runs the full computation, so it also updates fallbackScene as a side effect.
        return computeTriggeredFallbackAction(context, configStr, checkMatchingConfig) == 2;
    }

    /**
     * 校验配置信息是否与当前环境匹配，并写入更新所需的属性。
     *
     * @param configInfoStr    服务端返回的配置 JSON 字符串
     * @param activityContext  上下文
     */
    public final boolean matchConfigInfo(String configInfoStr, Context activityContext) {
        UniFixLog.info(TAG, "matchConfigInfo...");

        // The local config snapshot is read first; reportFilterCode sends it, not the server
        // config being checked.
        String curConfigInfoStr = VerifyInfoUtils.getConfigInfo(activityContext);

        // Checks run in a fixed order and stop at the first failure, setting
        // UnifixReporter.errorCode. Each passed check has already persisted its value through
        // ShareFunc, so a failure leaves the earlier properties written.
        if (TextUtils.isEmpty(configInfoStr) || activityContext == null) {
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.EMPTY_UPDATE_CONFIG_OR_NULL_CONTEXT;
            return false;
        }

        /* 允许更新匹配 */
        int isAllowUnifix = VerifyInfoUtils.getIntAttribute("allow_unifix", configInfoStr, 0);
        if (0 == isAllowUnifix) {
            UniFixLog.warn(TAG, "matchConfigInfo: allowUniFix = " + isAllowUnifix);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.NOT_ALLOW_UNIFIX;
            return false;
        }
        ShareFunc.setPropInt("allow_unifix", isAllowUnifix);

        /* 旧包版本匹配 */
        int curVerCode = UniFixUtils.getAppVersionCode(activityContext);
        int oldApkVerCode = VerifyInfoUtils.getIntAttribute("old_apk_version_code", configInfoStr, 0);
        // Requires a non-zero server old_apk_version_code equal to the installed versionCode. A 0
        // fails without an error code; a mismatch sets OLD_VER_CODE_NOT_MATCH.
        if (0 != oldApkVerCode && curVerCode == oldApkVerCode) {
            ShareFunc.setPropInt("old_apk_version_code", curVerCode);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: oldVerCode = " + oldApkVerCode);
            if (oldApkVerCode == 0) {
                return false;
            } else {
                UnifixReporter.errorCode = UnifixReporter.ErrorCode.OLD_VER_CODE_NOT_MATCH;
                return false;
            }
        }

        /* 旧包版本名匹配 */
        String oldApkVerName = UniFixUtils.getAppVersionName(activityContext);
        boolean isVerNameSame = VerifyInfoUtils.matchAttributeInfo(
                oldApkVerName, "old_apk_version_name", configInfoStr);
        if (isVerNameSame) {
            ShareFunc.setPropStr("old_apk_version_name", oldApkVerName);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: oldVerName = " + oldApkVerName);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.OLD_VER_NAME_NOT_MATCH;
            return false;
        }

        /* 新包版本匹配 */
        int newApkVerCode = VerifyInfoUtils.getIntAttribute("new_apk_version_code", configInfoStr, 0);
        if (0 != newApkVerCode) {
            ShareFunc.setPropInt("new_apk_version_code", newApkVerCode);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: newApkVerCode is 0");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_NEW_VER_CODE;
            return false;
        }

        String newApkVerName = VerifyInfoUtils.getStringAttribute("new_apk_version_name", configInfoStr, "");
        if (!TextUtils.isEmpty(newApkVerName)) {
            ShareFunc.setPropStr("new_apk_version_name", newApkVerName);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: newApkVerName is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_NEW_VER_NAME;
            return false;
        }

        // 旧包 hash 校验
        String oldApkPath = UniFixUtils.getInstallApkPath(activityContext);
        // The old-APK digest check needs an install path and an old_apk_digest of the form
        // hash#arith. Local and server strings are both split on '#': part 0 must be equal, and
        // part 1 is kept for the diff_arithmetic check further down.
        boolean isOldApkExist = !TextUtils.isEmpty(oldApkPath);
        boolean isVerifyOldApkDigestByHash = isOldApkExist;
        UniFixLog.info(TAG, "oldApkPath: " + oldApkPath);
        String hasFromPatchStr = VerifyInfoUtils.getStringAttribute("old_apk_digest", configInfoStr, null);
        String apkDiffArithStrLocal = null;
        String apkDiffArithStrPatch = null;
        if (isOldApkExist && !TextUtils.isEmpty(hasFromPatchStr)) {
            boolean isOldApkHashSuc = false;
            try {
                // A digest without '#' makes index 1 throw. The Throwable catch turns this into
                // CHECK_OLD_APK_HASH_EXCEPTION and a failed match.
                String hasFromLocalStr = ZipPrint.getApkHash(oldApkPath, false);

                UniFixLog.info(TAG, "has from local device: " + hasFromLocalStr);
                UniFixLog.info(TAG, "has from server config: " + hasFromPatchStr);
                String[] hasFromLocalStrs = hasFromLocalStr.split("#");
                hasFromLocalStr = hasFromLocalStrs[0];
                apkDiffArithStrLocal = hasFromLocalStrs[1];
                String[] hasFromPatchStrs = hasFromPatchStr.split("#");
                hasFromPatchStr = hasFromPatchStrs[0];
                apkDiffArithStrPatch = hasFromPatchStrs[1];

                boolean hashCompare = TextUtils.equals(hasFromLocalStr, hasFromPatchStr);
                if (hashCompare) {
                    isOldApkHashSuc = true;
                } else {
                    UniFixLog.warn(TAG, "matchConfigInfo: oldApkHash not equal = " + hasFromLocalStr + " vs " + hasFromPatchStr);
                    UnifixReporter.errorCode = UnifixReporter.ErrorCode.OLD_APK_HASH_NOT_MATCH;
                    isOldApkHashSuc = false;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                UnifixReporter.errorCode = UnifixReporter.ErrorCode.CHECK_OLD_APK_HASH_EXCEPTION;
            }

            if (!isOldApkHashSuc) {
                isVerifyOldApkDigestByHash = false;
            }
        } else {
            isVerifyOldApkDigestByHash = false;
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INSUFFICIENT_HASH_COMPARISON_CONDITIONS;
        }

        // Every digest failure, including missing inputs, reports filter code (11, 1) before
        // returning false.
        if (!isVerifyOldApkDigestByHash) {
            reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                    UpdateFailureCodes.getFailureCode(11, 1));
            return false;
        }

        /* 包名匹配 */
        String packageName = activityContext.getPackageName();
        boolean isPkgSame = VerifyInfoUtils.matchAttributeInfo(
                packageName, "bundle_identifier", configInfoStr);
        if (isPkgSame) {
            ShareFunc.setPropStr("bundle_identifier", packageName);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: packageName = " + packageName);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.PACKAGE_NAME_NOT_MATCH;
            return false;
        }

        /* 渠道匹配 */
        String channelId = UniFixUtils.getAppMetaDataValue(activityContext, "UNIFIX_CHANNEL_ID");
        boolean isChannelSame = VerifyInfoUtils.matchAttributeInfo(
                channelId, "channel_id", configInfoStr);
        if (isChannelSame) {
            ShareFunc.setPropStr("channel_id", channelId);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: channelId = " + channelId);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.CHANNEL_ID_NOT_MATCH;
            return false;
        }

        String projectStr = UniFixUtils.getAppMetaDataValue(activityContext, "UNIFIX_PROJECT");
        boolean isProjectSame = VerifyInfoUtils.matchAttributeInfo(
                projectStr, "project", configInfoStr);
        if (isProjectSame) {
            ShareFunc.setPropStr("project", projectStr);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: project = " + projectStr);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.PROJECT_NOT_MATCH;
            return false;
        }

        String appKey = UniFixUtils.getAppMetaDataValue(activityContext, "UNIFIX_APP_KEY");
        boolean isAppKeyMatch = VerifyInfoUtils.matchAttributeInfo(
                appKey, "appkey", configInfoStr);
        if (isAppKeyMatch) {
            ShareFunc.setPropStr("appkey", appKey);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: appkey = " + appKey);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.UNIFIX_APP_KEY_NOT_MATCH;
            return false;
        }

        // A server_name already stored in properties takes precedence over the manifest value. For
        // example, stored "s2" and manifest "s1" compares "s2" against the config.
        String serverName = UniFixUtils.getAppMetaDataValue(activityContext, "UNIFIX_SERVER_NAME");
        if (!ShareFunc.getPropStr("server_name", serverName).equals(serverName)) {
            serverName = ShareFunc.getPropStr("server_name", serverName);
        }
        boolean isServerNameMatch = VerifyInfoUtils.matchAttributeInfo(
                serverName, "server_name", configInfoStr);
        if (isServerNameMatch) {
            ShareFunc.setPropStr("server_name", serverName);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: server_name = " + serverName);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.SERVER_NAME_NOT_MATCH;
            return false;
        }

        /* 差分包下载地址 */
        String ddUrl = VerifyInfoUtils.getStringAttribute("diff_address", configInfoStr, "");
        String ddName = VerifyInfoUtils.getStringAttribute("diff_name", configInfoStr, "");
        if (!TextUtils.isEmpty(ddUrl)) {
            ShareFunc.setPropStr("diff_address", ddUrl);
            ShareFunc.setPropStr("diff_name", ddName);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: ddurl is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_DIFF_ADDRESS;
            return false;
        }

        /* md5匹配（差分包MD5） */
        String dMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", configInfoStr, "");
        if (!TextUtils.isEmpty(dMd5)) {
            ShareFunc.setPropStr("diff_md5", dMd5);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: dMd5 is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_DIFF_MD5;
            return false;
        }

        /* md5匹配（安装包MD5） */
        String newApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", configInfoStr, "");
        if (!TextUtils.isEmpty(newApkMd5)) {
            ShareFunc.setPropStr("new_apk_md5", newApkMd5);
            ShareFunc.setPropStr("new_apk_md5_hex", UniFixUtils.getHashHex(newApkMd5));
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: newApkMd5 is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_NEW_APK_MD5;
            return false;
        }

        /* 差分包下载大小 */
        long dSize = VerifyInfoUtils.getLongAttribute("diff_size", configInfoStr, 0L);
        if (dSize != 0) {
            ShareFunc.setPropLong("diff_size", dSize);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: dSize is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_DIFF_SIZE;
            return false;
        }

        /* 完整包下载大小 */
        long newApkSize = VerifyInfoUtils.getLongAttribute("new_apk_size", configInfoStr, 0L);
        if (newApkSize != 0) {
            ShareFunc.setPropLong("new_apk_size", newApkSize);
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: newApkSize is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_NEW_APK_SIZE;
            return false;
        }

        // 直接下载全量包
        justDownloadFullApk = false;
        fallbackFullApkProtected = false;
        long diffDownloadScore = VerifyInfoUtils.getLongAttribute("diff_download_score", configInfoStr, 0L);
        long newApkDownloadScore = VerifyInfoUtils.getLongAttribute("new_apk_download_score", configInfoStr, 0L);
        String newApkAddress = VerifyInfoUtils.getStringAttribute("new_apk_address", configInfoStr, "");
        // The full APK is chosen only when both scores are non-zero, an address exists and the
        // diff score is at least the full score. For example, diff 80 against full 60 downloads
        // the full package, and equal scores also choose it.
        if (diffDownloadScore != 0 && newApkDownloadScore != 0
                && !TextUtils.isEmpty(newApkAddress)
                && diffDownloadScore >= newApkDownloadScore) {
            UniFixLog.info(TAG, "Just download new full apk.");
            justDownloadFullApk = true;
            ShareFunc.setPropStr("new_apk_address", newApkAddress);
            ShareFunc.setPropInt("new_full_apk_version_code", newApkVerCode);
            ShareFunc.setPropStr("new_full_apk_version_name", newApkVerName);
        }

        // Space needed is the full size alone for a direct full download. Otherwise it is full
        // plus diff, because the diff is downloaded and then merged into a new full APK; e.g. 80
        // MB + 20 MB = 100 MB.
        long sumNeedSize = justDownloadFullApk ? newApkSize : newApkSize + dSize;
        long availableInternalMemory = UniFixUtils.getAvailableInternalMemorySize();
        UniFixLog.info(TAG, "sumNeedSize: " + sumNeedSize);
        UniFixLog.info(TAG, "availableInternalMemory: " + availableInternalMemory);

        // 加上so的大小
        if (ShareFunc.getPropInt("is_so_fix_flag", 0) == 1) {
            long cacheSoDownloadSize = DownloadSizeChecker.getCacheSoRemainingDownloadSize();
            if (cacheSoDownloadSize > 0) {
                sumNeedSize += cacheSoDownloadSize;
            } else {
                // 没有缓存记录时，直接加上全部 so 的大小
                int halfSizeOfAllSo = ShareFunc.getPropInt("half_size_of_all_so", 0);
                sumNeedSize += (long) (ShareFunc.getPropInt("size_of_all_so", 0) + halfSizeOfAllSo);
            }
        }

        // Low storage fails the match. The dialog appears only while enabled, and the flag is
        // cleared before posting to the UI thread, so later failures do not stack dialogs.
        if (sumNeedSize > availableInternalMemory) {
            if (isStorageDialogEnabled()) {
                setStorageDialogEnabled(false);
                Activity activityShow = null;
                // A non-Activity context is still used to build the dialog; only the thread helper
                // receives null.
                if (activityContext instanceof Activity) {
                    activityShow = (Activity) activityContext;
                }

                final Context showContext = activityContext;

                UiThread.runSafely(activityShow, () -> {
                    String title = ResourceUtil.getStringSafe(showContext, "unifix_alert_dialog_tips", 1);
                    String tips = ResourceUtil.getStringSafe(showContext, "unifix_alert_dialog_rom_not_enough", 1);
                    String btn = ResourceUtil.getStringSafe(showContext, "unifix_alert_dialog_got_it", 1);
                    AlertDialog2.Builder builder = new AlertDialog2.Builder();
                    builder.title = title;
                    builder.message = tips;
                    builder.positiveText = btn;
                    new AlertDialog2(showContext, builder, new UniFixDialogClickListener()).show();
                });
            }

            UniFixLog.warn(TAG, "matchConfigInfo: availableInternalMemory smaller than sumNeedSize : "
                    + availableInternalMemory + " | " + sumNeedSize);
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.STORAGE_NOT_ENOUGH;

            return false;
        }

        String oldApkMd5 = VerifyInfoUtils.getStringAttribute("old_apk_md5", configInfoStr, "");
        if (!"".equals(oldApkMd5) && !TextUtils.isEmpty(oldApkMd5)) {
            ShareFunc.setPropStr("old_apk_md5", oldApkMd5);
        }

        // A missing new_apk_name becomes md5 + ".apk". The name is also written back into the
        // config string and persisted as config_info_str, so later reads see the same name.
        String apkName = VerifyInfoUtils.getStringAttribute("new_apk_name", configInfoStr, "");
        if (TextUtils.isEmpty(apkName)) {
            UniFixLog.warn(TAG, "matchConfigInfo: newApkName is null, use newApkMd5 splicing");
            apkName = newApkMd5 + ".apk";
            configInfoStr = VerifyInfoUtils.addKeyToJson(configInfoStr, "new_apk_name", apkName);
            ShareFunc.setPropStr("config_info_str", configInfoStr);
        }
        if (!isPlainFileName(apkName)) {
            UniFixLog.warn(TAG, "matchConfigInfo: newApkName is not a file name = " + apkName);
            return false;
        }
        ShareFunc.setPropStr("new_apk_name", apkName);

        int forcedInstallation = VerifyInfoUtils.getIntAttribute("forced_installation", configInfoStr, 0);
        ShareFunc.setPropInt("forced_installation", forcedInstallation);

        int overlayInstallation = VerifyInfoUtils.getIntAttribute("overlay_installation", configInfoStr, -1);
        // overlay_installation is mandatory; the -1 default marks it as missing.
        if (-1 == overlayInstallation) {
            UniFixLog.warn(TAG, "matchConfigInfo: overlayInstallation is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_OVERLAY_INSTALLATION_CODE;
            return false;
        }
        ShareFunc.setPropInt("overlay_installation", overlayInstallation);

        int forcedWifi = VerifyInfoUtils.getIntAttribute("forced_wifi", configInfoStr, 0);
        ShareFunc.setPropInt("forced_wifi", forcedWifi);

        int unforcedWifi = VerifyInfoUtils.getIntAttribute("unforced_wifi", configInfoStr, 0);
        ShareFunc.setPropInt("unforced_wifi", unforcedWifi);

        int unforcePromptUpdate = VerifyInfoUtils.getIntAttribute(
                "unforce_prompt_update", configInfoStr, 1);
        ShareFunc.setPropInt("unforce_prompt_update", unforcePromptUpdate);

        int promptNetwork = VerifyInfoUtils.getIntAttribute("prompt_network", configInfoStr, 0);
        ShareFunc.setPropInt("prompt_network", promptNetwork);

        int promptAfter = VerifyInfoUtils.getIntAttribute("prompt_after", configInfoStr, 0);
        ShareFunc.setPropInt("prompt_after", promptAfter);

        int networkLimitation = VerifyInfoUtils.getIntAttribute("network_limitation", configInfoStr, 1);
        ShareFunc.setPropInt("network_limitation", networkLimitation);

        /* 通知开关  + title + content */
        int notificationPrompt = VerifyInfoUtils.getIntAttribute("notification_prompt", configInfoStr, 0);
        ShareFunc.setPropInt("notification_prompt", notificationPrompt);
        if (1 == notificationPrompt) {
            String promptTitle = VerifyInfoUtils.getStringAttribute(
                    "prompt_title", configInfoStr, "");
            ShareFunc.setPropStr("prompt_title", promptTitle);
            String promptContent = VerifyInfoUtils.getStringAttribute(
                    "prompt_content", configInfoStr, "");
            ShareFunc.setPropStr("prompt_content", promptContent);
        }

        int preDownload = VerifyInfoUtils.getIntAttribute("pre_download", configInfoStr, 0);
        ShareFunc.setPropInt("pre_download", preDownload);

        String updateRegularly = VerifyInfoUtils.getStringAttribute("update_regularly", configInfoStr, "");
        ShareFunc.setPropStr("update_regularly", updateRegularly);

        int onlineStatus = VerifyInfoUtils.getIntAttribute("online_status", configInfoStr, 0);
        ShareFunc.setPropInt("online_status", onlineStatus);

        int withPcdn = VerifyInfoUtils.getIntAttribute("with_pcdn", configInfoStr, 0);
        ShareFunc.setPropInt("with_pcdn", withPcdn);

        // The server default of -1 differs from the local default of 0, so a config without
        // is_cps_apk always fails this check.
        int isCpsApk = VerifyInfoUtils.getIntAttribute("is_cps_apk", configInfoStr, -1);
        int localIsCpsApk = ShareFunc.getPropInt("is_cps_apk", 0);
        if (isCpsApk != localIsCpsApk) {
            UniFixLog.warn(TAG, "cps---Server data is not equal to client data");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.CPS_NOT_MATCH;
            return false;
        }

        int diffArithmetic = VerifyInfoUtils.getIntAttribute("diff_arithmetic", configInfoStr, -1);
        if (-1 != diffArithmetic) {
            ShareFunc.setPropInt("diff_arithmetic", diffArithmetic);
            // With arithmetic 1, the second parts of the local and server digests must match when
            // both are present; arithmetic 2 skips this comparison.
            if (1 == diffArithmetic && !TextUtils.isEmpty(apkDiffArithStrLocal)
                    && !TextUtils.isEmpty(apkDiffArithStrPatch)
                    && !(TextUtils.equals(apkDiffArithStrLocal, apkDiffArithStrPatch))) {
                UniFixLog.warn(TAG, "use apkdiffpatch but hash not identical");
                UnifixReporter.errorCode = UnifixReporter.ErrorCode.DIFF_ARITHMETIC_NOT_MATCH;
                return false;
            }
        } else {
            UniFixLog.warn(TAG, "diff arithmetic is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_DIFF_ARITHMETIC;
            return false;
        }

        /* apk签名验证 sha1 */
        String signSha1Str = VerifyInfoUtils.getStringAttribute("sign_sha1", configInfoStr, "");

        // Each signature digest must be present and must match the app's signing certificates.
        // Missing and mismatched values report the same filter code: (11, 2) for SHA1 and (11, 3)
        // for MD5.
        if (!"".equals(signSha1Str)) {
            ArrayList<String> lisSign = new ArrayList<>();
            lisSign.add(signSha1Str);
            boolean isSignSha1Match = VerifyInfoUtils.matchSignatures(activityContext, lisSign, "SHA1");
            if (isSignSha1Match) {
                ShareFunc.setPropStr("sign_sha1", signSha1Str);
            } else {
                UniFixLog.warn(TAG, "matchConfigInfo: signSha1 = " + signSha1Str);
                UnifixReporter.errorCode = UnifixReporter.ErrorCode.SIGN_SHA1_NOT_MATCH;
                reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                        UpdateFailureCodes.getFailureCode(11, 2));
                return false;
            }
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: signSha1 is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_SIGN_SHA1;
            reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                    UpdateFailureCodes.getFailureCode(11, 2));
            return false;
        }

        /* apk签名验证 md5 */
        String signMd5Str = VerifyInfoUtils.getStringAttribute("sign_md5", configInfoStr, "");
        if (!"".equals(signMd5Str)) {
            ArrayList<String> lisSign = new ArrayList<>();
            lisSign.add(signMd5Str);
            boolean isSignMd5Match = VerifyInfoUtils.matchSignatures(activityContext, lisSign, "MD5");
            if (isSignMd5Match) {
                ShareFunc.setPropStr("sign_md5", signMd5Str);
            } else {
                UniFixLog.warn(TAG, "matchConfigInfo: signMd5 = " + signMd5Str);
                UnifixReporter.errorCode = UnifixReporter.ErrorCode.SIGN_MD5_NOT_MATCH;
                reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                        UpdateFailureCodes.getFailureCode(11, 3));
                return false;
            }
        } else {
            UniFixLog.warn(TAG, "matchConfigInfo: signMd5 is null");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_SIGN_MD5;
            reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                    UpdateFailureCodes.getFailureCode(11, 3));
            return false;
        }

        /* 热更新需要系统 API 在支持范围内 */
        if (overlayInstallation == 0 && !CompatibilityRangeReader.isSdkInRange(activityContext)) {
            reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                    UpdateFailureCodes.getFailureCode(11, 4));
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.NOT_SUPPORT_API;
            return false;
        }

        /* get os abi */
        if (SoFixUtils.getCurrentAbi(activityContext) == null
                && overlayInstallation == 0) {
            reportFilterCode(activityContext, curConfigInfoStr, urlPath, newApkVerCode,
                    UpdateFailureCodes.getFailureCode(10, 1));
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.INVALID_ABI;
            return false;
        }

        if (isNonsupportHotFix(overlayInstallation, activityContext)) {
            UniFixLog.warn(TAG, "matchConfigInfo: no support hotfix equipment");
            UnifixReporter.errorCode = UnifixReporter.ErrorCode.NOT_SUPPORT_HOT_FIX;
            return false;
        }

        // custom_field is published as apk_update_extra only after every check has passed.
        String sdkExt = VerifyInfoUtils.getStringAttribute("custom_field", configInfoStr, "");
        ShareFunc.setPropStr("apk_update_extra", sdkExt);
        return true;

    }

    /**
     * 判断当前更新配置是否强制或立即更新：
     * forced_installation == 1，或 download_behavior == 0。
     */
    public final boolean isForcedOrImmediate(String configJson) {
        // A config without download_behavior counts as immediate, because the default is 0.
        if (VerifyInfoUtils.getIntAttribute("forced_installation", configJson, 0) == 1) {
            return true;
        }
        return VerifyInfoUtils.getIntAttribute("download_behavior", configJson, 0) == 0;
    }

    /**
     * 若配置中有完整包下载地址，标记完整包文件需要保护。
     *
     * @return true 表示已标记保护
     */
    public final boolean markFallbackFullApkMayBeUsed(String configJson) {
        // Only the protection flag is set here. Unlike prepareFallbackInAppResume, the address is
        // not stored.
        String newApkAddress = VerifyInfoUtils.getStringAttribute("new_apk_address", configJson, "");
        if (TextUtils.isEmpty(newApkAddress)) {
            UniFixLog.info(TAG, "markFallbackFullApkMayBeUsed: newApkAddress is empty");
            return false;
        }
        fallbackFullApkProtected = true;
        UniFixLog.info(TAG, "markFallbackFullApkMayBeUsed: protect fallback full apk file");
        return true;
    }

    /**
     * 准备在应用内续下完整包：写入完整包地址与版本，并设置 fallback_inapp_download_resume 标记。
     */
    public final boolean prepareFallbackInAppResume(Context context, String configJson) {
        String newApkAddress = VerifyInfoUtils.getStringAttribute("new_apk_address", configJson, "");
        if (TextUtils.isEmpty(newApkAddress)) {
            UniFixLog.info(TAG, "prepareFallbackInAppResume: newApkAddress is empty");
            return false;
        }
        fallbackFullApkProtected = true;
        ShareFunc.setPropStr("new_apk_address", newApkAddress);
        // Version code and name come from the properties matchConfigInfo wrote, so this call must
        // follow a successful match for the same config.
        ShareFunc.setPropInt("new_full_apk_version_code",
                ShareFunc.getPropInt("new_apk_version_code", 0));
        ShareFunc.setPropStr("new_full_apk_version_name",
                ShareFunc.getPropStr("new_apk_version_name", ""));
        // The resume action is always 2, with the scene read from the download marker.
        setFallbackInAppResumeProps(FallbackInAppDownloadMarker.getScene(context), 2);
        UniFixLog.info(TAG, "prepareFallbackInAppResume: url=" + newApkAddress);
        return true;
    }

    /**
     * These three properties are cleared to 0 at the start of every queryUpdate.
     */
    public final void setFallbackInAppResumeProps(int scene, int action) {
        ShareFunc.setPropInt("fallback_inapp_download_resume", 1);
        ShareFunc.setPropInt("fallback_inapp_download_resume_scene", scene);
        ShareFunc.setPropInt("fallback_inapp_download_resume_action", action);
        UniFixLog.info(TAG, "setFallbackInAppResumeProps scene=" + scene + ", action=" + action);
    }

    /**
     * 校验 other 和 config 两份配置 JSON 的关键字段是否一致。
     *
     * @return true 表示全部匹配，false 表示任一字段不一致
     */
    public final boolean matchOtherInfo(String otherInfoStr, String configStr) {
        UniFixLog.info(TAG, "matchOtherInfo: " + otherInfoStr + " | " + configStr);
        // Stops at the first mismatch. Because matchInfoField rejects empty left values, a field
        // missing from both strings also counts as a mismatch.
        return matchInfoField("diff_md5", otherInfoStr, configStr)
                && matchInfoField("diff_name", otherInfoStr, configStr)
                && matchInfoField("new_apk_md5", otherInfoStr, configStr)
                && matchInfoField("old_apk_md5", otherInfoStr, configStr)
                && matchInfoField("sign_md5", otherInfoStr, configStr)
                && matchInfoField("sign_sha1", otherInfoStr, configStr);
    }

    public final boolean matchCrashMoreThan3VerInfo(String applicationInfoStr, String configStr) {
        UniFixLog.info(TAG, "matchCrashMoreThan3VerInfo applicationInfoStr | configInfoStr : "
                + applicationInfoStr + " | " + configStr);
        // Unlike matchOtherInfo, a key missing from both strings passes here, because
        // matchFieldValues skips pairs that are both null.
        return matchFieldValues(applicationInfoStr, configStr,
                "new_apk_name", "new_apk_md5",
                "new_apk_version_code", "new_apk_version_name",
                "old_apk_version_code", "old_apk_version_name",
                "diff_md5");
    }

    /**
     * Compares typed values: String pairs with equals and Integer pairs numerically. A value
     * missing on one side, or any other type pairing such as Integer 5 against String "5", returns
     * false.
     */
    public final boolean matchFieldValues(String leftInfoStr, String rightInfoStr, String... keys) {
        for (String key : keys) {
            Object leftValue = VerifyInfoUtils.getAttributeObject(key, leftInfoStr);
            Object rightValue = VerifyInfoUtils.getAttributeObject(key, rightInfoStr);
            if (leftValue == null && rightValue == null) {
                continue;
            }
            if (leftValue == null || rightValue == null) {
                return false;
            }
            if (leftValue instanceof String && rightValue instanceof String) {
                if (!((String) leftValue).equals((String) rightValue)) {
                    return false;
                }
                continue;
            }
            if (leftValue instanceof Integer && rightValue instanceof Integer) {
                if (((Integer) leftValue).intValue() != ((Integer) rightValue).intValue()) {
                    return false;
                }
                continue;
            }
            return false;
        }
        return true;
    }

    public final boolean matchInfoField(String key, String leftInfoStr, String rightInfoStr) {
        String leftValue = VerifyInfoUtils.getStringAttribute(key, leftInfoStr, "");
        String rightValue = VerifyInfoUtils.getStringAttribute(key, rightInfoStr, "");
        // Equality requires a non-empty left value, so "" against "" returns false.
        if (!TextUtils.isEmpty(leftValue) && leftValue.equals(rightValue)) {
            return true;
        }
        UniFixLog.info(TAG, "matchInfo other | config : " + leftValue + " | " + rightValue);
        return false;
    }

    /**
     * 查询更新配置，匹配本地状态并返回对应的查询状态码。
     */
    public int queryUpdate(Context activityContext, String urlPath, String postUrlPath, String directory) {

        // clear so
        if (SoFixUtils.getSoFixEnabled()) {
            // So-fix properties from a previous query are cleared before anything else.
            SoFixUtils.clearSoUpdateProps();
        }
        String dir = directory;

        UniFixLog.info(TAG, "queryUpdate...getUrlPath | postUrlPath | directory | configInfoFileName : "
                + urlPath + " | " + postUrlPath + " | " + directory);
        UniFixLog.info(TAG, "queryUpdate getSourceApkPath = " + UniFixUtils.getSourceApkPath(activityContext));

        // 清一下热修复降级相关参数
        FallbackConfig.getInstance().reset();
        // Every fallback and per-query property is reset before validation, so even the early
        // returns below leave a clean state.
        ShareFunc.setPropInt("uncontrollable_ver_from_crash_rollback", 0);
        ShareFunc.setPropInt("fallback_inapp_download_resume", 0);
        ShareFunc.setPropInt("fallback_inapp_download_resume_scene", 0);
        ShareFunc.setPropInt("fallback_inapp_download_resume_action", 0);

        ShareFunc.setPropStr("apk_update_extra", "");
        ShareFunc.setPropStr("so_update_extra", "");

        RollbackCrashControl.checkRollbackDisabledSafely(activityContext);

        UnifixReporter.errorCode = UnifixReporter.ErrorCode.NO_ERROR;
        fallbackFullApkProtected = false;
        fallbackScene = -1;
        ShareFunc.setPropStr("new_apk_address", "");
        ShareFunc.setPropInt("download_behavior", 0);
        ShareFunc.setPropInt("download_full_apk_flag", 0);
        ShareFunc.setPropInt("force_update_ready_action", 0);
        StepProgressReporter.finishedSeen = false;

        // A null context returns 4 and an empty URL returns 5; both checks come after the resets
        // above.
        if (activityContext == null) {
            return 4;
        }
        CompatibilityInfoCache.retryIfNetworkFailed(activityContext);

        if (TextUtils.isEmpty(urlPath)) {
            return 5;
        }

        // An empty directory argument falls back to UniFixUtils.getDir.
        if (TextUtils.isEmpty(directory)) {
            dir = UniFixUtils.getDir(activityContext);
        }
        this.urlPath = urlPath;
        String uniFixApkConfigFile = dir + File.separator + "unifixApkConfig.info";

        // oldAppRecInfoStr holds the previously recorded apk config, or "" when there is none.
        boolean isExistUniFixApkConfigInfo = VerifyInfoUtils.hasApkConfigInfo(activityContext);
        UniFixLog.info(TAG, "queryUpdate: isExistUniFixApkConfigInfo = " + isExistUniFixApkConfigInfo);

        String oldAppRecInfoStr;
        if (isExistUniFixApkConfigInfo) {
            oldAppRecInfoStr = VerifyInfoUtils.readFileText(uniFixApkConfigFile);
            UniFixLog.info(TAG, "queryUpdate: uniFixConfigInfoStr = " + oldAppRecInfoStr);

            // 当为基础包版本的情况下，删除目录，保留预下载信息及其安装包目录
            if (VerifyInfoUtils.getIntAttribute("is_base_version_code", oldAppRecInfoStr, 0) == 1) {
                // Keep list for the base-version wipe: the pre-download info file and its APK
                // folder when recorded, plus reported. After a successful wipe the old record is
                // treated as absent; after a failed one it is kept.
                ArrayList<String> preDowndirList = new ArrayList<>();
                if (VerifyInfoUtils.hasPreDownloadInfo(activityContext)) {
                    preDowndirList.add("unifixPreDownload.info");
                    String applicationPreStr = VerifyInfoUtils.readFileText(dir + File.separator + "unifixPreDownload.info");
                    if (!TextUtils.isEmpty(applicationPreStr)) {
                        String preNewApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", applicationPreStr, "");
                        if (!TextUtils.isEmpty(preNewApkMd5)) {
                            preDowndirList.add(UniFixUtils.getHashHex(preNewApkMd5));
                        }
                    }
                }
                preDowndirList.add("reported");
                if (FileUtil.deletePathExcept(UniFixUtils.getDir(activityContext), preDowndirList)) {
                    UniFixLog.warn(TAG, "queryUpdate: delete dir suc");
                    oldAppRecInfoStr = "";
                    isExistUniFixApkConfigInfo = false;
                } else {
                    UniFixLog.warn(TAG, "queryUpdate: delete dir fail");
                }
            }
        } else {
            oldAppRecInfoStr = "";
        }

        // ================ 设置md5目录 ================
        String oldNewApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", oldAppRecInfoStr, "");
        // Points so-fix at the folder of the previously recorded new APK, e.g. md5 X gives
        // dir/hex(X).
        if (!TextUtils.isEmpty(oldNewApkMd5)) {
            String newApkHex = UniFixUtils.getHashHex(oldNewApkMd5);
            ShareFunc.setPropStr("so_fix_target_full_dir", UniFixUtils.getDir(activityContext) + File.separator + newApkHex);
        }

        // 获取当前的apk配置信息
        String configInfoStr = VerifyInfoUtils.getConfigInfo(activityContext);

        // Request type 3 with version 0 and filter -1. requestJson is reused later for the
        // uncontrollable-version endpoint.
        String requestJson = PostRequestHelper.getInstance().getRequestJson(activityContext, configInfoStr, 3, 0, -1);

        String result = HttpUtils.sendPostData(urlPath, requestJson, null);
        UniFixLog.info(TAG, "queryUpdate: result : " + result);

        if ("-1".equals(result)) {
            return 16; // 请求失败
        }

        // code stays -1 when the body is not JSON or has no code; that reaches the final branch
        // and returns 16.
        int code = -1;
        String infoStr = "";
        JSONObject jsonObjectData = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
            String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
            if (jsonObject.has("data")) {
                jsonObjectData = jsonObject.getJSONObject("data");
                infoStr = jsonObjectData.toString();
                // The server data is persisted at once. Every later override (lite, ignored
                // version, so-fix force) rewrites config_info_str, so the property always equals
                // infoStr.
                ShareFunc.setPropStr("config_info_str", infoStr);

                // 解析并存储 fallback 策略配置
                FallbackConfig.getInstance().parseFromData(jsonObjectData);

                // lite 包：强制更新，打开弹窗相关开关，关闭容错
                if (UniFixLiteActivity.sIsLitePackage) {
                    // The overrides are put into the JSON object as well, so parseNewApkInfo in
                    // the so step reads the same values.
                    jsonObjectData.put("forced_installation", 1);
                    jsonObjectData.put("forced_wifi", 1);
                    jsonObjectData.put("unforced_wifi", 1);
                    jsonObjectData.put("network_limitation", 1);
                    jsonObjectData.put("fault_tolerance", 0);
                    infoStr = jsonObjectData.toString();
                    ShareFunc.setPropStr("config_info_str", infoStr);
                    UniFixLog.info(TAG, "queryUpdate: lite package detected, force update enforced, dialog switches overridden, fault tolerance disabled");
                }
            }

            UniFixLog.info(TAG, "queryUpdate code | msg | configInfoStr : " + code + " | " + msg + " | " + infoStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("queryUpdate Exception: "), TAG);
        }

        // 记录版本与 hash，被忽略的版本不允许更新
        if (code == 200 && jsonObjectData != null) {
            try {
                int queryNewApkVersionCode = jsonObjectData.optInt("new_apk_version_code");
                String queryNewApkMd5 = jsonObjectData.optString("new_apk_md5");
                int ignoredVersionCode = VersionInfoStore.getApkIgnoreVersion(activityContext);
                String recordedHash = VersionInfoStore.getApkHash(activityContext, queryNewApkVersionCode);
                // An ignored version stays ignored only while its md5 equals the recorded hash.
                // The same build gets allow_unifix 0, so matchConfigInfo later fails and the query
                // returns 1; a different md5 under the same code clears the ignore.
                if (ignoredVersionCode != 0 && ignoredVersionCode == queryNewApkVersionCode) {
                    if (queryNewApkMd5.equals(recordedHash)) {
                        jsonObjectData.put("allow_unifix", 0);
                        infoStr = jsonObjectData.toString();
                        ShareFunc.setPropStr("config_info_str", infoStr);
                        UniFixLog.debug(TAG, queryNewApkVersionCode + " is ignored");
                    } else {
                        VersionInfoStore.setApkIgnoreVersion(activityContext, 0);
                    }
                }
                // The hash record is refreshed whenever the server md5 for a non-zero version
                // differs from the stored one.
                if (queryNewApkVersionCode != 0 && (!"".equals(queryNewApkMd5) && !queryNewApkMd5.equals(recordedHash))) {
                    VersionInfoStore.updateApkHash(activityContext, queryNewApkVersionCode, queryNewApkMd5);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UniFixLog.error(TAG, "queryUpdate -> record version & hash, e: " + e.getMessage());
            }
            try {
                // download_behavior is copied straight from the data, 0 when absent.
                ShareFunc.setPropInt("download_behavior", jsonObjectData.optInt("download_behavior"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // so 修复判断
        if (SoFixUtils.getSoFixEnabled()) {
            try {
                // Inputs for the so decision: the running version, the base version, and the
                // version the installed so config targets. A missing so_version_code falls back to
                // the running version.
                int currentVersionCode = ShareFunc.getPropInt("version_code", 0);
                String currentVersionName = ShareFunc.getPropStr("version_name", "");
                int baseVersionCode = ShareFunc.getPropInt("base_version_code", 0);
                Object soVersionObj = UniFixSoUtils.getSoConfigInfoByKey(activityContext, "so_version_code");
                int soVersionCode;
                if (soVersionObj == null) {
                    soVersionCode = currentVersionCode;
                } else {
                    soVersionCode = (Integer) soVersionObj;
                }
                boolean overlayInstallation;
                String newVerName;
                int newVerCode;
                if (jsonObjectData != null) {
                    UpdateTarget updateTarget = parseNewApkInfo(jsonObjectData, currentVersionCode, currentVersionName);
                    newVerCode = updateTarget.newApkVersionCode;
                    newVerName = updateTarget.newApkVersionName;
                    overlayInstallation = updateTarget.overlayInstallation;
                } else {
                    newVerCode = currentVersionCode;
                    newVerName = currentVersionName;
                    overlayInstallation = false;
                }
                Object fullFixApkVersionObj = UniFixSoUtils.getSoConfigInfoByKey(activityContext, "full_fix_apk_version_code");
                // If the so config was built against a full APK other than the query's target, the
                // so is treated as absent by reporting the running version.
                if (soVersionObj != null && (fullFixApkVersionObj instanceof Integer
                        && ((Integer) fullFixApkVersionObj).intValue() != newVerCode)) {
                    UniFixLog.info(TAG, "so based on apk " + fullFixApkVersionObj + " != query target " + newVerCode
                            + ", report so as no-so");
                    soVersionCode = currentVersionCode;
                }
                boolean supportedApi = CompatibilityInfoCache.isCompatible(activityContext);
                int soFixFlag;
                // So-fix runs only with a compatible API and non-zero current, so and base
                // versions. The target is the new version for overlay installs and the base
                // version otherwise; e.g. overlay with new 120 and base 100 gives 120.
                if (supportedApi && currentVersionCode != 0 && soVersionCode != 0 && baseVersionCode != 0) {
                    String currentAbi = SoFixUtils.getCurrentAbi(activityContext);
                    UniFixLog.debug(TAG, "currentAbi= " + currentAbi);
                    if (currentAbi != null) {
                        int targetVersionCode = chooseInt(overlayInstallation, newVerCode, baseVersionCode);
                        soFixFlag = SoFixUtils.handleVersionConflict(activityContext, SoFixUtils.getSoUrl(activityContext),
                                soVersionCode, baseVersionCode, newVerCode, targetVersionCode);
                    } else {
                        // A null ABI reports failure code (10, 1) and disables so-fix.
                        SoFixUtils.reportSoStatus(activityContext, 0, soVersionCode, -1, -1,
                                UpdateFailureCodes.getFailureCode(10, 1));
                        soFixFlag = -1;
                    }
                } else {
                    soFixFlag = -1;
                }
                UniFixLog.info(TAG, "supportedApi: " + supportedApi + " flag: " + soFixFlag + " currentVersionCode: "
                        + currentVersionCode + " currentVersionName " + currentVersionName + " soVersionCode: "
                        + soVersionCode + "  newApkVersionCode: " + newVerCode + " newApkVersionName " + newVerName);
                // A usable flag turns so-fix on and records the versions; flag 1 also forces
                // installation in the stored config.
                if (supportedApi && soFixFlag != -1) {
                    ShareFunc.setPropInt("is_so_fix_flag", 1);
                    ShareFunc.setPropInt("is_so_fix_force_flag", soFixFlag);
                    ShareFunc.setPropInt("so_fix_current_run_version", currentVersionCode);
                    ShareFunc.setPropInt("so_fix_new_run_version_code", newVerCode);
                    ShareFunc.setPropStr("so_fix_new_run_version_name", newVerName);
                    if (soFixFlag == 1 && jsonObjectData != null) {
                        jsonObjectData.put("forced_installation", 1);
                        infoStr = jsonObjectData.toString();
                        ShareFunc.setPropStr("config_info_str", infoStr);
                    }
                } else {
                    ShareFunc.setPropInt("is_so_fix_flag", 0);
                }
            } catch (JSONException e) {
                // A JSONException here only skips the so step; the rest of the query continues.
                e.printStackTrace();
            }
        }

        if (code == 200 && !TextUtils.isEmpty(infoStr)) {
            // A base-version config ends the query with a patch event and 9 unless it is a
            // pre-download. The local record is rewritten only if it survived the wipe above.
            if (VerifyInfoUtils.getIntAttribute("is_base_version_code", infoStr, 0) == 1) {
                if (isExistUniFixApkConfigInfo) {
                    FileUtil.createFile(dir, "unifixApkConfig.info", infoStr, true, true);
                }
                if (VerifyInfoUtils.getIntAttribute("pre_download", infoStr, 0) != 1) {
                    UniFixUtils.callbackPatchEvent(1, ShareFunc.getPropInt("base_version_code", 1),
                            ShareFunc.getPropStr("base_version_name"), true);
                    return 9;
                }
                UniFixLog.info(TAG, "pre-download status and is_base_version_code == 1");
            }

            // lite 包热更新但系统不支持热修复时，改走覆盖安装
            if (UniFixLiteActivity.sIsLitePackage) {
                // Lite hot-fix configs on incompatible devices are routed to the
                // uncontrollable-version endpoint. Its known codes are returned directly, and any
                // other result continues the normal flow.
                int allowUnifix = VerifyInfoUtils.getIntAttribute("allow_unifix", infoStr, 0);
                int overlayInstallation = VerifyInfoUtils.getIntAttribute("overlay_installation", infoStr, -1);
                if (allowUnifix == 1 && overlayInstallation == 0 && !CompatibilityInfoCache.isCompatible(activityContext)) {
                    UniFixLog.info(TAG, "queryUpdate: lite package + hotfix update + android version NOT support hotfix, redirect to handleUncontrollableVer (overlay install)");
                    int liteUncontrollableResult = handleUncontrollableVer(requestJson, dir, oldAppRecInfoStr, false, jsonObjectData, false);
                    switch (liteUncontrollableResult) {
                        case 10:
                            return 10;
                        case 14:
                            return 14;
                        case 16:
                            return 16;
                        case 17:
                            return 17;
                        case 18:
                            return 18;
                        default:
                            break;
                    }
                }
            }

            if (isExistUniFixApkConfigInfo) {
                if (VerifyInfoUtils.hasApplicationInfo(activityContext)) {
                    String applicationInfoStr = VerifyInfoUtils.readFileText(dir + File.separator + "unifixApplication.info");
                    if (!TextUtils.isEmpty(applicationInfoStr)) {
                        // application_match_failed_crash_backup of 3 overrides the primary flag. A
                        // value of 1 prunes the directory. A value of 3 switches to a full-package
                        // path when the crashed version matches this config.
                        int matchFailed = VerifyInfoUtils.getIntAttribute("application_match_failed", applicationInfoStr, 0);
                        int matchFailedCrashBackup = VerifyInfoUtils.getIntAttribute("application_match_failed_crash_backup", applicationInfoStr, 0);
                        UniFixLog.debug(TAG, "matchFailedCrashBackup: " + matchFailedCrashBackup);
                        if (matchFailedCrashBackup == 3) {
                            matchFailed = 3;
                        }
                        if (1 == matchFailed) {
                            deleteNeedlessFile(dir, null, null);
                        } else if (3 == matchFailed) {
                            UniFixLog.info(TAG, "crash time more than 3, Perform the delete logic or request the full package download");
                            boolean isCrashVerMatch = matchCrashMoreThan3VerInfo(applicationInfoStr, infoStr);
                            UniFixLog.info(TAG, "match crash more than 3 version info : " + isCrashVerMatch);
                            if (isCrashVerMatch) {
                                try {
                                    // Reports type 9 with value 3 for the crashed version; any
                                    // failure is ignored.
                                    PostRequestHelper.getInstance().sendPostRequest(activityContext,
                                            ShareFunc.getPropStr("post_url_path", ""), 9,
                                            new JSONObject(infoStr).optInt("new_apk_version_code"), 3);
                                } catch (Throwable ignored) {
                                }
                                FallbackConfig fallbackConfig = FallbackConfig.getInstance();
                                // With a crash-on-start action of 1 and fallback download info
                                // present, returns 19 without calling the uncontrollable endpoint.
                                if (fallbackConfig.hasFallbackStrategy()
                                        && fallbackConfig.getFallbackStrategy().getCrashOnStartAction() == 1
                                        && fallbackConfig.hasFallbackDownload()) {
                                    UniFixLog.info(TAG, "crash more than 3: lite fallback action=1, skip handleUncontrollableVer");
                                    return 19;
                                }
                                // Results are remapped for the crash path: 10 becomes 15, and 17
                                // becomes 21, or 15 for lite packages. 14, 16 and 18 pass through,
                                // and anything else ends the query with -1.
                                int crashUncontrollableResult = handleUncontrollableVer(requestJson, dir, oldAppRecInfoStr, true, jsonObjectData, true);
                                switch (crashUncontrollableResult) {
                                    case 10:
                                        return 15;
                                    case 14:
                                        return 14;
                                    case 16:
                                        return 16;
                                    case 17:
                                        if (UniFixLiteActivity.sIsLitePackage) {
                                            return 15;
                                        }
                                        return 21;
                                    case 18:
                                        return 18;
                                    default:
                                        return -1;
                                }
                            }
                            // A crash record for a different version is discarded, and the query
                            // continues.
                            deleteNeedlessFile(dir, null, null);
                        }
                        // A recorded fix failure for the same diff md5 and new-APK md5 ends with 8
                        // after pruning, so the same failing patch is not attempted again.
                        if (1 == VerifyInfoUtils.getIntAttribute("application_fix_failed", applicationInfoStr, 0)) {
                            String newDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", infoStr, "");
                            String oldDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", oldAppRecInfoStr, "");
                            if (!TextUtils.isEmpty(newDiffMd5) && !TextUtils.isEmpty(oldDiffMd5) && newDiffMd5.equals(oldDiffMd5)) {
                                String newApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", infoStr, "");
                                String oldApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", oldAppRecInfoStr, "");
                                if (!TextUtils.isEmpty(newApkMd5) && !TextUtils.isEmpty(oldApkMd5) && newApkMd5.equals(oldApkMd5)) {
                                    UniFixLog.info(TAG, "It has failed once");
                                    deleteNeedlessFile(dir, oldAppRecInfoStr, null);
                                    return 8;
                                }
                            }
                        }
                    }
                }

                // 本地已存在同一版本的新包
                String oldNewApkName = VerifyInfoUtils.getStringAttribute("new_apk_name", oldAppRecInfoStr, "");
                // A new APK already on disk (in the folder named by its md5 hex), with matching
                // diff and APK md5, returns 2 after merging the fresh config into the record.
                String oldApkMd5Str = VerifyInfoUtils.getStringAttribute("new_apk_md5", oldAppRecInfoStr, "");
                if (!TextUtils.isEmpty(oldNewApkName) && !TextUtils.isEmpty(oldApkMd5Str)
                        && VerifyInfoUtils.fileExists(dir + File.separator + UniFixUtils.getHashHex(oldApkMd5Str), oldNewApkName)) {
                    String newDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", infoStr, "");
                    String oldDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", oldAppRecInfoStr, "");
                    if (!TextUtils.isEmpty(newDiffMd5) && !TextUtils.isEmpty(oldDiffMd5) && newDiffMd5.equals(oldDiffMd5)) {
                        String newApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", infoStr, "");
                        String oldApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", oldAppRecInfoStr, "");
                        if (!TextUtils.isEmpty(newApkMd5) && !TextUtils.isEmpty(oldApkMd5) && newApkMd5.equals(oldApkMd5)) {
                            UniFixLog.info(TAG, "queryUpdate already exist");
                            FileUtil.createFile(dir, "unifixApkConfig.info",
                                    VerifyInfoUtils.mergeConfigInfo(oldAppRecInfoStr, infoStr), true, true);
                            deleteNeedlessFile(dir, oldAppRecInfoStr, null);
                            return 2;
                        }
                    }
                }
            }

            // Validation runs only when none of the cached shortcuts above applied. The error code
            // is reported whether the match passed or failed.
            boolean isConfigMatched = matchConfigInfo(infoStr, activityContext);
            UnifixReporter.reportError();
            if (!isConfigMatched) {
                UniFixLog.info(TAG, "Failed to match the configuration file");
                deleteNeedlessFile(dir, oldAppRecInfoStr, null);
                return 1;
            }

            // Fallback action 2 protects the full APK. Forced or immediate configs also switch to
            // a direct full download through the in-app resume properties, while background ones
            // only protect the file.
            int triggeredFallbackAction = computeTriggeredFallbackAction(activityContext, infoStr, true);
            if (!justDownloadFullApk && triggeredFallbackAction == 2) {
                markFallbackFullApkMayBeUsed(infoStr);
                if (isForcedOrImmediate(infoStr)) {
                    if (prepareFallbackInAppResume(activityContext, infoStr)) {
                        justDownloadFullApk = true;
                        UniFixLog.info(TAG, "fallback in-app download resume: force/immediate update, download full apk directly");
                    }
                } else {
                    UniFixLog.info(TAG, "fallback in-app download resume: background update, only protect full apk file");
                }
            }

            // 预下载已完成
            if (VerifyInfoUtils.hasPreDownloadInfo(activityContext)) {
                // A finished pre-download for the same diff and APK md5 returns 12 for an overlay
                // package already on disk and 11 otherwise; online_status 0 always gives 11.
                String separator = File.separator;
                String preDownloadInfoStr = VerifyInfoUtils.readFileText(dir + separator + "unifixPreDownload.info");
                if (!TextUtils.isEmpty(preDownloadInfoStr)) {
                    String newDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", infoStr, "");
                    String preDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", preDownloadInfoStr, "");
                    if (!UniFixUtils.isNullOrNil(newDiffMd5, preDiffMd5) && newDiffMd5.equals(preDiffMd5)) {
                        String newApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", infoStr, "");
                        String preApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", preDownloadInfoStr, "");
                        if (!UniFixUtils.isNullOrNil(newApkMd5, preApkMd5) && newApkMd5.equals(preApkMd5)) {
                            UniFixLog.info(TAG, "pre-download has been performed");
                            FileUtil.createFile(dir, "unifixPreDownload.info",
                                    VerifyInfoUtils.mergeConfigInfo(preDownloadInfoStr, infoStr), true, true);
                            String newApkName = VerifyInfoUtils.getStringAttribute("new_apk_name", infoStr, "");
                            int overlayInstall;
                            if (VerifyInfoUtils.getIntAttribute("online_status", infoStr, 0) != 0) {
                                if (VerifyInfoUtils.getIntAttribute("overlay_installation", infoStr, 0) == 0) {
                                    // For hot-fix pre-downloads, the record is copied into
                                    // unifixApkConfig.info and a patch event fires only if the APK
                                    // folder exists.
                                    String newApkPath = dir + separator + UniFixUtils.getHashHex(newApkMd5);
                                    if (VerifyInfoUtils.fileExists(newApkPath, newApkName)) {
                                        FileUtil.createFile(dir, "unifixApkConfig.info",
                                                VerifyInfoUtils.mergeConfigInfo(preDownloadInfoStr, infoStr), true, true);
                                        UniFixUtils.callbackPatchEvent(2,
                                                ShareFunc.getPropInt("new_apk_version_code", 1),
                                                ShareFunc.getPropStr("new_apk_version_name"), true);
                                        try {
                                            // 统计拆分包 lib 目录中 so 的数量
                                            String[] libNames = new File(newApkPath, "lib").listFiles()[0].list();
                                            int soCount = 0;
                                            for (String libName : libNames) {
                                                if (libName.startsWith("lib") && libName.endsWith(".so")) {
                                                    soCount++;
                                                }
                                            }
                                            FileUtil.writeOtherInfo(UniFixUtils.getDir(activityContext), "split_apk_lib_sum", soCount);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                    overlayInstall = 0;
                                } else if (VerifyInfoUtils.fileExists(dir + separator + UniFixUtils.getHashHex(newApkMd5), newApkName)) {
                                    UniFixLog.info(TAG, "pre_download overlay install");
                                    overlayInstall = 1;
                                } else {
                                    overlayInstall = 0;
                                }
                            } else {
                                overlayInstall = 0;
                            }
                            // Keeps the pre-download file and its APK folder in addition to the
                            // standard files.
                            ArrayList<String> preDownloadKeepList = new ArrayList<>();
                            preDownloadKeepList.add("unifixPreDownload.info");
                            String keepApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", infoStr, "");
                            if (!TextUtils.isEmpty(keepApkMd5)) {
                                preDownloadKeepList.add(UniFixUtils.getHashHex(keepApkMd5));
                            }
                            deleteNeedlessFile(dir, oldAppRecInfoStr, preDownloadKeepList);
                            return overlayInstall != 0 ? 12 : 11;
                        }
                    }
                }
            }

            // dirList collects extra names that must survive cleanup: a verified diff, a resumable
            // temp diff and the full-APK folder.
            ArrayList<String> dirList = new ArrayList<>();
            if (VerifyInfoUtils.hasOtherInfo(activityContext)) {
                String separator = File.separator;
                String otherInfoStr = VerifyInfoUtils.readFileText(dir + separator + "unifixOther.info");
                String diffName = VerifyInfoUtils.getStringAttribute("diff_name", otherInfoStr, "");
                if (!TextUtils.isEmpty(otherInfoStr)) {
                    // 13 and 14 from the overlay check are returned unchanged.
                    int overlayInstallResult = handleOverlayInstall(otherInfoStr, infoStr, oldAppRecInfoStr, dir);
                    if (overlayInstallResult == 13) {
                        return 13;
                    }
                    if (overlayInstallResult == 14) {
                        return 14;
                    }
                    // 999 marks a missing record_unifix_status; unifix_status is then used,
                    // defaulting to 3.
                    int unifixStatus = VerifyInfoUtils.getIntAttribute("record_unifix_status", otherInfoStr, 999);
                    UniFixLog.info(TAG, "local unifixStatus :  " + unifixStatus);
                    if (unifixStatus == 999) {
                        unifixStatus = VerifyInfoUtils.getIntAttribute("unifix_status", otherInfoStr, 3);
                    }
                    UniFixLog.info(TAG, "local real unifixStatus :  " + unifixStatus);
                    // For status 2, a triggered merge fallback protects the full APK instead of
                    // keeping the diff. Otherwise the diff is kept if it matches the other-info
                    // fields and its file md5 equals the recorded diff_md5.
                    if (unifixStatus == 2) {
                        if (isMergeFallbackTriggered(activityContext, infoStr, true)) {
                            markFallbackFullApkMayBeUsed(infoStr);
                            if (isForcedOrImmediate(infoStr)) {
                                if (prepareFallbackInAppResume(activityContext, infoStr)) {
                                    justDownloadFullApk = true;
                                    UniFixLog.info(TAG, "UNIFIX_STATUS_PATCH_FAIL: force/immediate update, skip merge and download full apk directly");
                                }
                            } else {
                                UniFixLog.info(TAG, "UNIFIX_STATUS_PATCH_FAIL: background update, only protect full apk file");
                            }
                        } else if (matchOtherInfo(otherInfoStr, infoStr) && new File(dir + separator + diffName).exists()) {
                            String otherDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", otherInfoStr, "");
                            String diffFileMd5 = FileUtil.getFileMd5(dir + separator + diffName);
                            if (!TextUtils.isEmpty(diffFileMd5) && otherDiffMd5.equals(diffFileMd5)) {
                                dirList.add(diffName);
                            }
                        }
                    }
                    // When no complete diff is kept, a partial one is looked for: the temp name
                    // from DownloadSizeChecker wins, else the first file whose name contains
                    // diffName. It is kept only if the recorded and new diff md5 agree, so a
                    // changed diff is deleted. An empty diffName matches the first listed file.
                    if (!dirList.contains(diffName)) {
                        File[] files = new File(dir).listFiles();
                        String matchedFileName = "";
                        for (File file : files) {
                            UniFixLog.info(TAG, "file name : " + file.getName());
                            if (file.getName().contains(diffName)) {
                                matchedFileName = file.getName();
                                break;
                            }
                        }
                        String diffAddress = VerifyInfoUtils.getStringAttribute("diff_address", infoStr, "");
                        long dSize = VerifyInfoUtils.getLongAttribute("diff_size", infoStr, 0L);
                        UniFixLog.info(TAG, "dSize : " + dSize);
                        String diffTempFileName = DownloadSizeChecker.getDiffTempFileName(activityContext, diffName, diffAddress, dSize);
                        UniFixLog.info(TAG, "diffTempFileName : " + diffTempFileName);
                        if (TextUtils.isEmpty(diffTempFileName)) {
                            diffTempFileName = matchedFileName;
                        }
                        if (new File(dir + File.separator + diffTempFileName).exists()) {
                            String otherDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", otherInfoStr, "");
                            String newDiffMd5 = VerifyInfoUtils.getStringAttribute("diff_md5", infoStr, "");
                            if (!TextUtils.isEmpty(otherDiffMd5) && otherDiffMd5.equals(newDiffMd5)) {
                                dirList.add(diffTempFileName);
                            }
                        }
                    }
                }
            }

            // The new APK's folder is kept whenever the full package will be downloaded or must be
            // protected.
            if ((justDownloadFullApk || fallbackFullApkProtected) && !TextUtils.isEmpty(infoStr)) {
                String keepApkMd5 = VerifyInfoUtils.getStringAttribute("new_apk_md5", infoStr, "");
                if (!TextUtils.isEmpty(keepApkMd5)) {
                    String hashHex = UniFixUtils.getHashHex(keepApkMd5);
                    UniFixLog.info(TAG, "deleteNeedlessFile: newApkMd5 = " + hashHex);
                    dirList.add(hashHex);
                }
            }
            deleteNeedlessFile(dir, oldAppRecInfoStr, dirList);
            DynamicBgImageUtil.setBgUrl(VerifyInfoUtils.getStringAttribute("background_image_download_address", infoStr, ""));
            // A browser fallback (action 1 with download info) returns 20; otherwise the query
            // returns 0.
            if (triggeredFallbackAction == 1 && FallbackConfig.getInstance().hasFallbackDownload()) {
                UniFixLog.info(TAG, "queryUpdate: fallback triggered with browser download action, return QUERY_STATUS_CRASH_ROLLBACK_BROWSER_FALLBACK");
                return 20;
            }
            return 0;
        }

        UniFixLog.info(TAG, "Failed to get the configuration file");
        // Non-200 handling: 410 asks the uncontrollable endpoint and returns its known codes,
        // falling back to 3. 425 records is_rollback and returns 3. 200 without data returns -1,
        // and any other code returns 16.
        if (code == 410) {
            int uncontrollableResult = handleUncontrollableVer(requestJson, dir, oldAppRecInfoStr, false, jsonObjectData, false);
            switch (uncontrollableResult) {
                case 10:
                    return 10;
                case 14:
                    return 14;
                case 16:
                    return 16;
                case 17:
                    return 17;
                case 18:
                    return 18;
                default:
                    break;
            }
        } else {
            if (code != 425) {
                if (code == 200) {
                    UniFixLog.debug(TAG, "queryUpdate -> only code=200");
                    return -1;
                }
                return 16;
            }
            // is_rollback=1 is written into the data directory's apk config before returning 3.
            UniFixInfoUtil.writeUnifixApkConfigInfo2(UniFixUtils.getDir(activityContext), "is_rollback", 1);
        }
        return 3;
    }
}
