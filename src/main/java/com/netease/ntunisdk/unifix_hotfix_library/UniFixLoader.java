/*
 * Decides at each process start whether to apply a downloaded full-APK patch (dex, resources and
 * native libraries) or only a native-library patch, and records the outcome for later launches and
 * other components. tryLoad is the entry point: in the main process it first clears runtime flags,
 * then calls loadPatchFiles, which reads the patch config and other-info JSON, runs a long chain
 * of checks and, on any failed check, goes to fallbackToSo. When every check passes it runs
 * dexFix, resFix and soFix in that order, and the so-only path goes through toSo, which may also
 * call dexFix and soFix. Instance fields carry state between these calls: isUnityProject and
 * unityCompatibility are set in loadPatchFiles, crashPolicy and the cached exit reason feed the
 * crash guard, and soFixed, soPath and soFixApplied are read by clearStaleState at the end of
 * tryLoad. Repeated short launches taken from AppTimeRecorder count as launch crashes; they
 * disable the patch and record which versions were rolled back.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.ntunisdk.unifix.StringBuilders;
import com.netease.ntunisdk.unifix_hotfix_library.crash.CrashHunterSetting;
import com.netease.ntunisdk.unifix_hotfix_library.util.AppExitReasonChecker;
import com.netease.ntunisdk.unifix_hotfix_library.util.CompatibilityRangeReader;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchTimeUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.PackageManagerHook;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.RollbackCrashControl;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnifixBaseVersionStore;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-launch loader state; one instance is expected to run tryLoad once, because the fields
 * set during loading are read again by clearStaleState and by the crash guard in toSo.
 */
public class UniFixLoader {

    public static final String TAG = "UniFixLoader";

    /**
     * Null means the project type could not be determined; loadPatchFiles then returns before
     * loading anything, while tryLoad treats null like true when deciding whether to run
     * verifyIl2cpp.
     */
    public  Boolean                  isUnityProject;
    /**
     * Value from UnityTools.getRunningUnityVersion, passed unchanged to UniFixSoUtils when it
     * picks a native-library directory.
     */
    public  int                      unityCompatibility;
    /**
     * Directory of the native libraries loaded by soFix in this launch, or null if none were
     * loaded; clearStaleState keeps the so config file when this path lies under app_so_uf, and
     * tryLoad hands it to verifyIl2cpp.
     */
    public  String                   soPath;
    /**
     * So config file from UniFixSoUtils; set in loadPatchFiles and read again by recordCrashTimes
     * when a launch crash is recorded.
     */
    public  File                     unifixFile;
    /**
     * Filled in only after both dexFix and resFix succeed in loadPatchFiles; soFix copies it into
     * UniFixToShellImpl when it is non-null, so the so-only path leaves it null.
     */
    public  ApkHotFixInfo            apkHotFixInfo;
    /**
     * Set at the end of soFix, including when the native-library load itself failed; it stays
     * false if soFix returns early after the checkIl2cpp step.
     */
    public  boolean                  soFixed             = false;
    /**
     * Default crash-guard policy: the number of launch-time records that must be examined and the
     * survive time each record is compared against. loadPatchFiles replaces it with the stored
     * policy, and may then override the count from fallback_strategy.
     */
    public  LaunchCrashInfo.RollbackConfig crashPolicy = new LaunchCrashInfo.RollbackConfig(
            3, 3000);

    /**
     * matchExitCount of the most recent exit-reason query; -1 guarantees that the first call to
     * getExitReason queries AppExitReasonChecker.
     */
    public int lastExitReason = -1;

    /**
     * Cached result for lastExitReason; isLaunchRepeatedCrash treats 2 as "recent exits were not
     * all crashes" and 3 as unknown.
     */
    public int exitReasonCode = 3;

    /**
     * Set by soFix only on the full-patch path (originReadySoPath non-null); clearStaleState keeps
     * the backup files only when this is true.
     */
    public boolean soFixApplied = false;

    // true when UniFixToShellImplProxy cannot be loaded
    public boolean noShellProxy = true;

    /**
     * Compares the arguments two at a time: element 0 with 1, 2 with 3, and so on, returning false
     * at the first unequal pair. With ("a","a","1","2") the second pair fails and the result is
     * false; no arguments gives true. An odd count makes the last index read past the end and
     * throw, and a null at an even index throws on equals.
     */
    public final boolean allPairsEqual(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (!pairs[i].equals(pairs[i + 1])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes both backup files that secondary processes with the shell proxy read in place of the
     * live config. The main process calls this at the start of loadPatchFiles, and clearStaleState
     * calls it when no full patch was applied; soFix writes fresh copies after a successful full
     * patch.
     */
    public final void deleteBackupInfo(Context context) {
        String unifixApkConfigBackupPath = getApkConfigBackupPath(context);
        File apkConfigBackupFile         = new File(unifixApkConfigBackupPath);
        if (apkConfigBackupFile.exists()) {
            apkConfigBackupFile.delete();
        }
        String unifixOtherBackupPath = getOtherBackupPath(context);
        File otherBackupFile         = new File(unifixOtherBackupPath);
        if (otherBackupFile.exists()) {
            otherBackupFile.delete();
        }
    }

    /**
     * Gate for the resource step: the patch APK path must exist and ResourceFixer must accept it.
     * On false, loadPatchFiles falls back to the so-only path instead of loading the full patch.
     */
    public boolean checkRes( Application application, String directoryResources ) {
        File file = new File(directoryResources);
        if (!file.exists()) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: directoryResources is not exist" );
            return false;
        }

        if (!ResourceFixer.canLoadResources( application, directoryResources )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: not can load resources" );
            return false;
        }
        return true;
    }

    /**
     * Gate for native libraries: the directory must exist and SoFixer must find libraries loadable
     * for the device ABIs. In loadPatchFiles a false result ends loading with no fallback at all.
     */
    public boolean checkSo( String directorySo ) {
        File file = new File(directorySo);
        if (!file.exists()) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: directorySo is not exist" );
            return false;
        }

        if (!SoFixer.canLoadNativeLibrary( directorySo, Build.SUPPORTED_ABIS )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: not can load native library" );
            return false;
        }
        return true;
    }

    /**
     * Runs at the end of tryLoad, in the main process only; a null flag counts as not main. The
     * two steps are wrapped separately so that a failure in the first cannot skip the second.
     */
    public final void clearStaleState( Context context, Boolean isMainProcess ) {
        if ((isMainProcess == null) || !isMainProcess) {
            return;
        }
        try {
            // Backups from an earlier launch are dropped unless soFix applied a full patch in this
            // launch and has just rewritten them.
            if (!soFixApplied) {
                deleteBackupInfo( context );
            }
        }
        catch (Exception ignored) {
        }
        try {
            // The so config file is kept only when soFix loaded libraries from the app_so_uf tree
            // in this launch; otherwise it is deleted so the next launch starts without it.
            if (soFixed && (soPath != null) && soPath.contains( "app_so_uf" )) {
                return;
            }
            File configFile = UniFixSoUtils.getUniFixSoConfigFile( context );
            if (configFile.exists()) {
                configFile.delete();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Thin wrapper over DexFixer.loadDex that logs the result. loadPatchFiles passes the patch APK
     * path and the patch directory; toSo passes the installed package path and uses the so
     * directory's parent for both directory arguments.
     */
    public boolean dexFix( Application application, String apkPath, String unifixDirectory, String directoryFor64BitAbi, long newApkVersionCode ) {
        boolean code = DexFixer.loadDex( application, apkPath, unifixDirectory, directoryFor64BitAbi, newApkVersionCode );

        if (code) {
            LogUtil.i( TAG, "tryLoadPatchFilesInternal: load dex succeed" );
            return true;
        }
        else {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: load dex error" );
            return false;
        }
    }

    /**
     * Turns the patch off for later launches by writing allow_unifix and allow_unifix_backup as 0;
     * the next main-process start reads allow_unifix_backup, sees 0 and takes fallbackToSo. Only
     * the main process writes, and errors are logged rather than thrown.
     */
    public final void disableApkConfig(String unifixDirectory ,boolean isMainProcess){
        if (!isMainProcess) {
            return;
        }
        try {
            HashMap<String, Object> allowUnifixConfigMap = new HashMap<>();
            allowUnifixConfigMap.put( "allow_unifix", 0 );
            allowUnifixConfigMap.put( "allow_unifix_backup", 0 );
            UniFixInfoUtil.writeUnifixApkConfigInfoMap( unifixDirectory, allowUnifixConfigMap );
        }
        catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException( "disableUnifixApkConfig -> e: ", e, TAG );
        }
    }

    /**
     * Same as fallbackToSo with isCrashRollback false, so toSo runs its launch-crash guard.
     */
    public final void fallbackToSoDefault( Application application, boolean isUnityProject, int unityCompatibility, boolean isMainProcess, int currentRunningVersionCode ) {
        fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
    }

    /**
     * Used whenever the full patch is refused: asks UniFixSoUtils for a so directory chosen
     * without the full-patch config and loads it through toSo only if the path is non-empty and
     * SoFixer reports a loadable library for the device ABIs. Otherwise the app keeps its
     * installed native libraries. isCrashRollback true tells toSo to skip its crash guard.
     */
    public final void fallbackToSo( Application application, boolean isUnityProject, int unityCompatibility, boolean isMainProcess, int currentRunningVersionCode, boolean isCrashRollback ) {
        String fallbackSoDir = UniFixSoUtils.getSoDirWithoutFullConfig( application, isUnityProject, unityCompatibility, isMainProcess );
        if (!TextUtils.isEmpty( fallbackSoDir ) && SoFixer.canLoadNativeLibrary( fallbackSoDir, Build.SUPPORTED_ABIS )) {
            LogUtil.i( TAG, "tryLoadPatchFilesInternal: fallback so-only" );
            toSo( application, fallbackSoDir, isMainProcess, currentRunningVersionCode, isCrashRollback );
        }
    }

    /**
     * Backup copy of the patch config inside the unifix directory, written by writeApkConfigBackup
     * and read by secondary processes that have the shell proxy.
     */
    public final String getApkConfigBackupPath( Context context ) {
        return StringBuilders.newBuilder( UniFixInfoUtil.getUniFixDir( context ) )
                             .append( File.separator )
                             .append( "unifixApkConfigBackup.info" )
                             .toString();
    }

    /**
     * Memoises AppExitReasonChecker per count: a second call with the same matchExitCount returns
     * the stored code without querying again. For example, when loadPatchFiles and then toSo both
     * ask with count 3 in one launch, only the first call queries the system.
     */
    public final int getExitReason( Application application, int matchExitCount ) {
        if (lastExitReason == matchExitCount) {
            return exitReasonCode;
        }

        lastExitReason = matchExitCount;
        exitReasonCode = AppExitReasonChecker.checkLastExitReasons( application, matchExitCount );
        return exitReasonCode;
    }

    /**
     * Backup copy of the other-info file, paired with getApkConfigBackupPath and written by
     * writeOtherInfoBackup.
     */
    public final String getOtherBackupPath( Context context ) {
        return StringBuilders.newBuilder( UniFixInfoUtil.getUniFixDir( context ) )
                             .append( File.separator )
                             .append( "unifixOtherBackup.info" )
                             .toString();
    }

    /**
     * Returns true when the crash-guard conditions hold. There must be at least
     * maxRepeatedCrashTimes records, the exit reason must not be 2, and each of the first
     * maxRepeatedCrashTimes records must be no larger than surviveTime. With count 3 and survive
     * time 3000, records {1200, 800, 2500, 9000} give true, because only the first three are
     * examined; {1200, 4000, 800} gives false.
     */
    public final boolean isLaunchRepeatedCrash( Application application, int[] timeArray ) {
        int maxCount = crashPolicy.maxRepeatedCrashTimes;
        if (timeArray.length < maxCount) {
            return false;
        }
        int exitReason = getExitReason( application, maxCount );
        if (2 == exitReason) {
            LogUtil.i( TAG, "isLaunchRepeatedCrash -> recent exits are not all crash" );
            return false;
        }
        // Code 3 only adds a log line; the launch-time comparison below then decides, exactly as
        // for any code other than 2.
        if (3 == exitReason) {
            LogUtil.i( TAG, "isLaunchRepeatedCrash -> exit reason unknown, fallback to launch time" );
        }

        boolean isContinuousCrash = true;
        // The loop does not stop at the first long launch, so every examined record is logged.
        for (int index = 0; index < maxCount; ++index) {
            LogUtil.i( TAG, "tryLoadPatchFilesInternal timeArray" + index + " : " + timeArray[index] );
            if (timeArray[index] > crashPolicy.surviveTime) {
                isContinuousCrash = false;
            }
        }
        return isContinuousCrash;
    }

    /**
     * Detects whether the patch now offered is the same one that was rolled back after launch
     * crashes. It compares the config with unifixApplication.info, which the rollback branch of
     * loadPatchFiles fills with the rolled-back patch's identity. Missing fields read as "" or -1;
     * because loadPatchFiles has already required a non-empty new_apk_md5 in the config, an empty
     * application file gives "" against that md5 and the result is false.
     */
    public final boolean isSameVersionCrashInfo( String unifixDirectory, String unifixApkConfigInfo, Application application ) {
        String applicationFilePath = StringBuilders.newBuilder( unifixDirectory )
                                                   .append( File.separator )
                                                   .append( "unifixApplication.info" )
                                                   .toString();
        String applicationInfo = UniFixInfoUtil.getFileInfo( applicationFilePath );
        LogUtil.i( TAG, "matchCrashTimeMoreThan3VerInfo dir | uniInfoStr | appInfoStr : " + unifixDirectory + " | " + unifixApkConfigInfo + " | " + applicationInfo );
        String newApkMD5App            = UniFixInfoUtil.getStringAttribute( "new_apk_md5", applicationInfo, "" );
        String newApkMD5Crash          = UniFixInfoUtil.getStringAttribute( "new_apk_md5", unifixApkConfigInfo, "" );
        String newApkVersionNameCrash  = UniFixInfoUtil.getStringAttribute( "new_apk_version_name", unifixApkConfigInfo, "" );
        int    curAppVersionCode       = UniFixInfoUtil.getVersionCode( application );
        String curAppVersionName       = UniFixInfoUtil.getVersionName( application );
        String newApkDiffMD5App        = UniFixInfoUtil.getStringAttribute( "diff_md5", applicationInfo, "" );
        String newApkDiffMD5Crash      = UniFixInfoUtil.getStringAttribute( "diff_md5", unifixApkConfigInfo, "" );
        int    newApkVersionCodeCrash  = UniFixInfoUtil.getIntAttribute( "new_apk_version_code", unifixApkConfigInfo, -1 );
        int    newApkVersionCodeApp    = UniFixInfoUtil.getIntAttribute( "new_apk_version_code", applicationInfo, -1 );
        int    oldApkVersionCodeApp    = UniFixInfoUtil.getIntAttribute( "old_apk_version_code", applicationInfo, -1 );
        String oldApkVersionNameApp    = UniFixInfoUtil.getStringAttribute( "old_apk_version_name", applicationInfo, "" );
        String newApkVersionNameApp    = UniFixInfoUtil.getStringAttribute( "new_apk_version_name", applicationInfo, "" );
        // All of these pairs must match: patch md5, new version code and name, the recorded old
        // version code and name against the installed app, and diff md5. A changed base install or
        // a new patch therefore lets loading proceed.
        boolean result                 = allPairsEqual( newApkMD5App,
                newApkMD5Crash,
                newApkMD5App,
                newApkMD5Crash,
                String.valueOf( newApkVersionCodeApp ),
                String.valueOf( newApkVersionCodeCrash ),
                newApkVersionNameApp,
                newApkVersionNameCrash,
                String.valueOf( oldApkVersionCodeApp ),
                String.valueOf( curAppVersionCode ),
                oldApkVersionNameApp,
                curAppVersionName,
                newApkDiffMD5App,
                newApkDiffMD5Crash );
        return result;
    }

    /**
     * Called first in tryLoad for the main process: zeroes unifix_effective and allow_unifix, so
     * they return to 1 only if soFix completes a full patch in this launch. Secondary processes
     * read allow_unifix, so they apply the patch only after the main process has succeeded with it
     * in the current launch. Nothing is written when no config file exists.
     */
    public final void resetRuntimeFlags( Application application ) {
        try {
            boolean isExistApkConfigInfo = UniFixInfoUtil.isExistApkConfigInfo( application );
            if (!isExistApkConfigInfo) {
                return;
            }
            String newConfigInfoPath   = UniFixInfoUtil.getUniFixDir( application );
            HashMap<String, Object> tm = new HashMap<>();
            tm.put( "unifix_effective", 0 );
            tm.put( "allow_unifix", 0 );
            UniFixInfoUtil.writeUnifixApkConfigInfoMap( newConfigInfoPath, tm );
        }
        catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException( "resetRuntimeFlags -> e: ", e, TAG );
        }
    }

    /**
     * Core of the full-patch decision. It reads the config and other-info JSON, checks project
     * type, rollback and online flags, patch files, version, package and signature matches, and
     * runs the launch-crash guard. Every refusal before the native-library checks goes to
     * fallbackToSo; checkSo, dex or resource failures just return. Success ends in soFix. The main
     * process uses the live files; a secondary process uses the live files only when the shell
     * proxy class is missing, otherwise the backups.
     */
    @RequiresApi(api = 21)
    public final void loadPatchFiles( Application application, Context context, boolean isMainProcess ) {
        LogUtil.i( TAG, "tryLoadPatchFilesInternal" );

        // Stale backups are removed before anything is read, so only a full patch applied in this
        // launch can leave backup files behind.
        if (isMainProcess) {
            deleteBackupInfo( application );
        }
        // The ABI list is stored before any early return, so it is recorded even when no patch
        // directory exists.
        JSONArray abis = new JSONArray();
        for (String abi : Build.SUPPORTED_ABIS) {
            abis.put( abi );
        }
        UniFixSoUtils.saveOtherConfigValue( application, "abis", abis );
        String newConfigInfoPath = UniFixInfoUtil.getUniFixDir(application);
        File newDirectoryResource = new File(newConfigInfoPath);
        // Without the unifix directory there is nothing to load, not even a so-only patch.
        if (!newDirectoryResource.exists()) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: unifix dir is not exist" );
            return;
        }
        String newApplicationSourceApkPath = UniFixInfoUtil.getSourceApkPath( application );
        LogUtil.i( TAG, "tryLoadPatchFilesInternal baseApkPath : " + newApplicationSourceApkPath );

        isUnityProject = UnityTools.isUnityProject( context );
        LogUtil.d( TAG, "tryLoadPatchFilesInternal -> isUnityProject is null? : " + (isUnityProject == null) );
        // An undetermined project type stops all loading; tryLoad still runs verifyIl2cpp in this
        // case.
        if (isUnityProject == null) {
            return;
        }
        unityCompatibility = UnityTools.getRunningUnityVersion( context );
        // A true isReset flag in this preferences file disables every patch path for the process.
        boolean hasReset = application.getSharedPreferences( "uniFixSp4Test", Context.MODE_PRIVATE ).getBoolean(
                "isReset", false );
        if (hasReset) {
            return;
        }
        unifixFile = UniFixSoUtils.getUniFixSoConfigFile( application );
        // The main process discards the previous launch's so config file before any so directory
        // is selected below.
        if (isMainProcess && unifixFile.exists()) {
            unifixFile.delete();
        }
        crashPolicy = LaunchCrashInfo.getLaunchCrashRollbackConfig( application );
        boolean result;
        try {
            // Only the presence of this class is probed; the result decides whether secondary
            // processes read live files or backups, and whether the has_run_in_main_process gate
            // applies.
            Class.forName( "com.netease.ntunisdk.unifix.shell.UniFixToShellImplProxy" );
            noShellProxy = false;
        }
        catch (Throwable t) {
            noShellProxy = true;
        }

        LogUtil.d( TAG, "tryLoadPatchFilesInternal -> noUniFixToShellImplProxy : " + noShellProxy );
        // The main process, and any process without the shell proxy, checks for the live config;
        // other secondary processes look for the backup that a successful main-process run wrote.
        if (isMainProcess || noShellProxy) {
            result = UniFixInfoUtil.isExistApkConfigInfo( application );
        }
        else {
            String apkConfigBackupPath = getApkConfigBackupPath( application );
            File apkConfigBackupFile   = new File(apkConfigBackupPath);
            result = apkConfigBackupFile.exists();
        }
        LogUtil.i( TAG, "tryLoadPatchFilesInternal: hasApkHotFixConfig: " + result );
        int currentRunningVersionCode = UniFixInfoUtil.getVersionCode( application );
        // With no patch config, only a so-only patch can apply, and it goes straight to toSo with
        // the crash guard enabled.
        if (!result) {
            LogUtil.i( TAG, "tryLoadPatchFilesInternal: unifixApkConfig.info file is not exist" );
            String soFixedDirPath = UniFixSoUtils.getSoDirWithoutFullConfig( application, isUnityProject, unityCompatibility, isMainProcess );
            LogUtil.i( TAG, "tryLoadPatchFilesInternal: UniFixApkConfigInfo does not exist， soFixedDirPath: " + soFixedDirPath );
            if (!TextUtils.isEmpty( soFixedDirPath )) {
                if (SoFixer.canLoadNativeLibrary( soFixedDirPath, Build.SUPPORTED_ABIS )) {
                    LogUtil.i( TAG, "tryLoadPatchFilesInternal only so hotfix" );
                    toSo( application, soFixedDirPath, isMainProcess, currentRunningVersionCode );
                }
                else {
                    LogUtil.w( TAG, "tryLoadPatchFilesInternal soFixedDirPath: not can load native library" );
                }
            }
            else {
                LogUtil.i( TAG, "tryLoadPatchFilesInternal:  apkConfigInfo match failed，no so hotfix" );
            }
            return;
        }
        LogUtil.i( TAG, "tryLoadPatchFilesInternal: UniFixApkConfigInfo exist" );
        boolean result1 = UniFixInfoUtil.isExistOtherInfo( application );
        if (!result1) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: unifixOther.info file is not exist" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String unifixApkConfigBackupInfo = "";
        if (isMainProcess || noShellProxy) {
            unifixApkConfigBackupInfo = UniFixInfoUtil.getFileInfo( StringBuilders.newBuilder( newConfigInfoPath )
                                                                                  .append( File.separator )
                                                                                  .append( "unifixApkConfig.info" )
                                                                                  .toString() );
        }
        else {
            String apkConfigBackupPath = getApkConfigBackupPath( application );
            unifixApkConfigBackupInfo = UniFixInfoUtil.getFileInfo( apkConfigBackupPath );
        }
        boolean isConfigJson = UniFixInfoUtil.isJson( unifixApkConfigBackupInfo );
        if (!isConfigJson) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: config content is not json string" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // 解析可选的 fallback_strategy，可覆盖启动闪退阈值
        try {
            // The threshold replaces crashPolicy.maxRepeatedCrashTimes for the rest of this
            // launch, including the guard in toSo. For example,
            // {"fallback_strategy":{"crash_on_start_threshold":5}} requires five records that are
            // all within the survive time; a value of 0, a negative value, a missing key or
            // unparsable JSON keeps the stored policy.
            org.json.JSONObject strategyConfig = new org.json.JSONObject(unifixApkConfigBackupInfo);
            org.json.JSONObject fallbackStrategy = strategyConfig.optJSONObject("fallback_strategy");
            if (fallbackStrategy != null) {
                int customLimit = fallbackStrategy.optInt("crash_on_start_threshold", 0);
                if (customLimit > 0) {
                    crashPolicy.maxRepeatedCrashTimes = customLimit;
                    LogUtil.i(TAG, "tryLoadPatchFilesInternal: override launchRepeatedCrashMaxTimes=" + customLimit);
                }
            }
        } catch (Exception parseErr) {
            LogUtil.w(TAG, "tryLoadPatchFilesInternal: parse fallback_strategy failed: " + parseErr.getMessage());
        }
        String unifixOtherBackupInfo = "";
        if (isMainProcess || noShellProxy) {
            unifixOtherBackupInfo = UniFixInfoUtil.getFileInfo( StringBuilders.newBuilder( newConfigInfoPath )
                                                                               .append( File.separator )
                                                                               .append( "unifixOther.info" )
                                                                               .toString() );
        }
        else {
            String otherBackupPath = getOtherBackupPath( application );
            unifixOtherBackupInfo = UniFixInfoUtil.getFileInfo( otherBackupPath );
        }
        boolean isOtherJson = UniFixInfoUtil.isJson( unifixOtherBackupInfo );
        if (!isOtherJson) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: other info content is not json string" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // A config flagged as the base version code carries no patch to apply, so only a so-only
        // patch is tried.
        int attrInt = UniFixInfoUtil.getIntAttribute( "is_base_version_code", unifixApkConfigBackupInfo, 0 );
        if (attrInt == 1) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: is base version code" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        int allowUnifix = 0;
        // The main process reads allow_unifix_backup, which resetRuntimeFlags leaves unchanged;
        // secondary processes read allow_unifix, which this launch's main process cleared and
        // soFix restores only on success.
        if (isMainProcess) {
            allowUnifix = UniFixInfoUtil.getIntAttribute( "allow_unifix_backup", unifixApkConfigBackupInfo, 0 );
        }
        else {
            allowUnifix = UniFixInfoUtil.getIntAttribute( "allow_unifix", unifixApkConfigBackupInfo, 0 );
        }
        // Without the shell proxy, a secondary process that starts before any main process has run
        // the patch writes allow_unifix 0 and skips it; the first main-process run marks
        // has_run_in_main_process as 1.
        if (noShellProxy) {
            int hasRunInMainProcess = UniFixInfoUtil.getIntAttribute( "has_run_in_main_process", unifixApkConfigBackupInfo, 0 );

            LogUtil.d( TAG, "allowUnifix: " + allowUnifix );
            LogUtil.d( TAG, "hasRunInMainProcess: " + hasRunInMainProcess );
            if (hasRunInMainProcess == 0) {
                if (isMainProcess) {
                    UniFixInfoUtil.writeUnifixApkConfigInfo2( newConfigInfoPath, "has_run_in_main_process", 1 );
                }
                else {
                    UniFixInfoUtil.writeUnifixApkConfigInfo2( newConfigInfoPath, "allow_unifix", 0 );
                    allowUnifix = 0;
                }
            }
        }
        if (allowUnifix == 0) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: not allow unifix" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // A rollback config deletes the uf directory on a background thread so startup is not
        // blocked, then tries the so-only path.
        boolean is_rollback = UniFixInfoUtil.getIntAttribute( "is_rollback", unifixApkConfigBackupInfo, 0 ) == 1;
        if (is_rollback) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: is rollback" );
            new Thread( () -> FileProcessingUtils.deleteRecursively( application.getDir( "uf", 0 ) ) ).start();
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // Any non-zero online_status counts as online; 0 or a missing key refuses the patch.
        boolean isOnlineStatus = UniFixInfoUtil.getIntAttribute( "online_status", unifixApkConfigBackupInfo, 0 ) != 0;
        if (!isOnlineStatus) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: not online status" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // The other-info file must report unifix_status 1; any other value refuses the patch.
        attrInt = UniFixInfoUtil.getIntAttribute( "unifix_status", unifixOtherBackupInfo, 0 );
        if (attrInt != 1) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: unifix status is not patch success" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String newApkName = UniFixInfoUtil.getStringAttribute( "new_apk_name", unifixApkConfigBackupInfo, "" );
        if (TextUtils.isEmpty( newApkName )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: newApkName is null" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String newApkMd5 = UniFixInfoUtil.getStringAttribute( "new_apk_md5", unifixApkConfigBackupInfo, "" );
        if (TextUtils.isEmpty( newApkMd5 )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: new apk md5 is null" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // The patch APK directory is located by its md5, so an empty md5 was rejected just above.
        String uniFixApkPath = UniFixInfoUtil.getUniFixApkPath( newConfigInfoPath, newApkMd5 );
        File newApkPath      = new File(uniFixApkPath);
        if (!newApkPath.exists()) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: apk dir is not exist" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // split_apk_lib_sum defaults to -1 when absent and is passed on to the directory check
        // unchanged.
        int splitApkLibSum = UniFixInfoUtil.getIntAttribute( "split_apk_lib_sum", unifixOtherBackupInfo, -1 );
        boolean hasApkDir  = UniFixInfoUtil.isExistUniFixApkDir( uniFixApkPath, newApkName, 1, splitApkLibSum );
        if (!hasApkDir) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: new apk dir is not exist" );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // is_unifix is cleared before the attempt and set to 1 only after both dex and resources
        // load, so any refusal or failure in between leaves it at 0.
        UniFixInfoUtil.writeUnifixApkConfigInfo2( newConfigInfoPath, "is_unifix", 0 );
        // If this exact patch was rolled back earlier, it is disabled again and never loaded,
        // which stops a crash loop from re-entering after the rollback.
        boolean isSameVersion = isSameVersionCrashInfo( newConfigInfoPath, unifixApkConfigBackupInfo, application );
        if (isSameVersion) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: crash time more than 3 version info equal" );
            disableApkConfig( newConfigInfoPath, isMainProcess );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // Match-failure flags are cleared here; each failed identity check below sets
        // application_match_failed to 1, and the crash rollback writes 3 to both keys.
        UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 0 );
        UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed_crash_backup", 0 );
        boolean isMatch       = true;
        int oldApkVersionCode = UniFixInfoUtil.getIntAttribute( "old_apk_version_code", unifixApkConfigBackupInfo, -1 );
        // The patch was built against a specific installed version, so the installed version code,
        // name, package name and both signature digests must all match the config.
        if (oldApkVersionCode != UniFixInfoUtil.getVersionCode( application )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: old version code is different oldApkVersionCode: " + oldApkVersionCode + " application code: " + UniFixInfoUtil.getVersionCode( application ) );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String oldApkVersionName = UniFixInfoUtil.getStringAttribute( "old_apk_version_name", unifixApkConfigBackupInfo, "" );
        if (TextUtils.isEmpty( oldApkVersionName ) || !oldApkVersionName.equals( UniFixInfoUtil.getVersionName( application ) )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: old version name is different" );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String packageName = UniFixInfoUtil.getStringAttribute( "bundle_identifier", unifixApkConfigBackupInfo, "" );
        if (TextUtils.isEmpty( packageName ) || !packageName.equals( application.getPackageName() )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: package name is different" );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String configSignerMd5 = UniFixInfoUtil.getStringAttribute( "sign_md5", unifixApkConfigBackupInfo, "" );
        if (TextUtils.isEmpty( configSignerMd5 )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: sign md5 is null" );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        ArrayList<String> signMd5List = new ArrayList<>();
        signMd5List.add( configSignerMd5 );
        isMatch = UniFixInfoUtil.signaturesMatch( application, signMd5List, "MD5" );
        if (!isMatch) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: sign md5 is not match" );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        String configSignerSha1 = UniFixInfoUtil.getStringAttribute( "sign_sha1", unifixApkConfigBackupInfo, "" );
        if (TextUtils.isEmpty( configSignerSha1 )) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: sign sha1 is null" );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        ArrayList<String> signSha1List = new ArrayList<>();
        signSha1List.add( configSignerSha1 );
        isMatch = UniFixInfoUtil.signaturesMatch( application, signSha1List, "SHA1" );
        if (!isMatch) {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: sign sha1 is not match" );
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        int newApkVersionCode = UniFixInfoUtil.getIntAttribute( "new_apk_version_code", unifixApkConfigBackupInfo, -1 );
        String newApkVersionName = UniFixInfoUtil.getStringAttribute( "new_apk_version_name", unifixApkConfigBackupInfo, "" );
        // A missing or non-positive new version code, or an empty name, counts as a match failure,
        // because these values identify the patch in the crash records and in UniFixToShellImpl.
        if (newApkVersionCode <= 0 || TextUtils.isEmpty( newApkVersionName )) {
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_match_failed", 1 );
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // Despite its name, this is the patch APK file inside the md5 directory; dexFix and resFix
        // both load from it.
        String newApkDirectoryFor64BitAbi = StringBuilders.newBuilder( uniFixApkPath )
                                                          .append( File.separator )
                                                          .append( newApkName )
                                                          .toString();
        if (!checkRes( application, newApkDirectoryFor64BitAbi )) {
            fallbackToSo( application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, false );
            return;
        }
        // Picks a so directory suited to the patch's version code; an empty result means the
        // patch's own lib directory is used.
        String soFixedDirPath = UniFixSoUtils.selectSoByApkVersion( application, newApkVersionCode, currentRunningVersionCode, isUnityProject, unityCompatibility, isMainProcess );
        LogUtil.i( TAG, "tryLoadPatchFilesInternal: selectSoByApkVersion -> soFixedDirPath: " + soFixedDirPath );
        // The patch's own lib directory is the default so source, and soFix may load it alongside
        // a separately selected so directory.
        String   originReadySoPath       = uniFixApkPath + File.separator + "lib";
        boolean  isConfigValidateSuccess = false;
        int      soVersionCode           = 0;
        String   soVersionName           = "";
        boolean  isCompatible            = false;
        JSONObject soConfig;
        // The selected so directory is used only when its config exists and has so_fix_flag 1. If
        // any of the three keys is missing, the code falls back to the patch's lib directory, and
        // isConfigValidateSuccess stays false so no sofix tags are reported.
        if (!TextUtils.isEmpty( soFixedDirPath ) && (soConfig = UniFixSoUtils.getUniFixSoConfigContent( application )) != null
                && soConfig.optInt( "so_fix_flag" ) == 1) {
            try {
                soVersionCode = soConfig.getInt( "so_version_code" );
                soVersionName = soConfig.getString( "so_version_name" );
                isCompatible = soConfig.getBoolean( "compatible" );
                isConfigValidateSuccess = true;
            }
            catch (JSONException e) {
                LogUtil.w( TAG, "" + e.getMessage() );
                // invalid so config: use the so shipped inside the patch apk
                soFixedDirPath = originReadySoPath;
                isCompatible = false;
            }
        }
        else {
            soFixedDirPath = originReadySoPath;
        }
        // When a separate so directory was chosen, the patch's own lib directory must still load,
        // because soFix passes it as a second library source; a failure here stops loading without
        // any fallback.
        if (!(originReadySoPath.equals( soFixedDirPath )) && !checkSo( originReadySoPath )) {
            return;
        }

        if (!checkSo( soFixedDirPath )) {
            return;
        }

        boolean isRepeatedCrash = true;
        int[] timeArray;
        // Secondary processes get an empty record array, so the guard below can only trip in the
        // main process.
        if (isMainProcess) {
            timeArray = AppTimeRecorder.getInstance(null).getRecords();
        }
        else {
            timeArray = new int[0];
        }
        if (timeArray.length >= crashPolicy.maxRepeatedCrashTimes) {
            isRepeatedCrash = isLaunchRepeatedCrash(application, timeArray);
            if (isRepeatedCrash) {
                // Crash details are recorded even when RollbackCrashControl disables the rollback;
                // only the disabling and fallback steps below are skipped.
                recordCrashTimes(application, timeArray);
                LaunchCrashInfo.writeApkLaunchCrashInfo(application, timeArray, unifixApkConfigBackupInfo);
                if (RollbackCrashControl.isRollbackDisabled(application)) {
                    isRepeatedCrash = false;
                }
            }
            // Rollback: the patch is disabled for later launches, and its identity is written to
            // unifixApplication.info so that isSameVersionCrashInfo refuses it next time even if
            // the config turns it back on.
            if (isRepeatedCrash) {
                LogUtil.w(TAG, "tryLoadPatchFilesInternal: crash time more than 3");
                disableApkConfig(newConfigInfoPath, isMainProcess);

                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "application_match_failed", 3);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "application_match_failed_crash_backup", 3);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "new_apk_name", newApkName);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "new_apk_md5", newApkMd5);
                int newApkVersionCode1 = UniFixInfoUtil.getIntAttribute("new_apk_version_code", unifixApkConfigBackupInfo, -1);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "new_apk_version_code", newApkVersionCode1);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "new_apk_version_name", UniFixInfoUtil.getStringAttribute("new_apk_version_name", unifixApkConfigBackupInfo, ""));
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "old_apk_version_code", oldApkVersionCode);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "old_apk_version_name", oldApkVersionName);
                UniFixInfoUtil.writeUnifixApplicationInfo(newConfigInfoPath, "diff_md5", UniFixInfoUtil.getStringAttribute("diff_md5", unifixApkConfigBackupInfo, ""));
                // Also bans or clears the so version currently selected, since it is unclear
                // whether the crashes came from the patch or from the native libraries.
                setSoCrashStatus(application, currentRunningVersionCode, newApkVersionCode1);

                // For these projects no so-only fallback is attempted on this launch after an APK
                // crash rollback; the installed libraries are used.
                if (Boolean.TRUE.equals(isUnityProject)) {
                    LogUtil.i(TAG, "tryLoadPatchFilesInternal: unity project, skip so-only fallback on apk crash rollback");
                    return;
                }

                // isCrashRollback true stops toSo from rerunning the guard on the same records,
                // which would otherwise trip again at once.
                fallbackToSo(application, isUnityProject, unityCompatibility, isMainProcess, currentRunningVersionCode, true);
                return;
            }

        }

        // The order is fixed: dex, then resources, then native libraries. A dex or resource
        // failure returns with is_unifix still 0 and no fallback.
        boolean isDexFix = dexFix(application, newApkDirectoryFor64BitAbi, newConfigInfoPath, uniFixApkPath, newApkVersionCode);

        if (!isDexFix) {
            return;
        }

        boolean isResFix = resFix( application, newApkDirectoryFor64BitAbi, newConfigInfoPath, newApkVersionCode );

        if (!isResFix) {
            return;
        }

        UniFixInfoUtil.writeUnifixApkConfigInfo2( newConfigInfoPath, "is_unifix", 1 );

        UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "application_fix_failed", 0 );

        int newApkVersionCode2 = UniFixInfoUtil.getIntAttribute( "new_apk_version_code", unifixApkConfigBackupInfo, -1 );
        String newApkVersionName2 = UniFixInfoUtil.getStringAttribute( "new_apk_version_name", unifixApkConfigBackupInfo, "" );

        // Recorded only after dex and resources have loaded; soFix publishes it to
        // UniFixToShellImpl.
        apkHotFixInfo = new ApkHotFixInfo();
        apkHotFixInfo.apkPath = newApkDirectoryFor64BitAbi;
        apkHotFixInfo.versionCode = newApkVersionCode;
        apkHotFixInfo.versionName = newApkVersionName;

        soFix( application, originReadySoPath, soFixedDirPath, newConfigInfoPath, newApkVersionCode2, newApkVersionName2, isConfigValidateSuccess, soVersionCode, soVersionName, isCompatible, unifixApkConfigBackupInfo, unifixOtherBackupInfo, isMainProcess );

    }

    /**
     * Stores the device ABI list for the main process; tryLoad uses it when the SDK is out of
     * range, because loadPatchFiles, which normally writes the list, does not run then. The
     * version check guards Build.SUPPORTED_ABIS, which needs API 21.
     */
    public final void writeAbis( Application application, Boolean isMainProcess ) {
        try {
            if ((isMainProcess != null) && isMainProcess && Build.VERSION.SDK_INT >= 21) {
                JSONArray abis = new JSONArray();
                for (String abi : Build.SUPPORTED_ABIS) {
                    abis.put( abi );
                }
                UniFixSoUtils.saveOtherConfigValue( application, "abis", abis );
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the runtime copy of the config for secondary processes; only the main process writes,
     * and empty content is ignored.
     */
    public final void writeApkConfigBackup( Context context, String configBackup, boolean isMainProcess ) {
        try {
            if (!TextUtils.isEmpty( configBackup )) {
                if (isMainProcess) {
                    String cp          = getApkConfigBackupPath( context );
                    boolean configBool = FileProcessingUtils.writeStringToFile( new File( cp ), configBackup );
                    LogUtil.d( TAG, "writeApkHotFixConfigBackup -> writeConfigBackup: " + configBool );
                }
            }
        }
        catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs with writeApkConfigBackup for the other-info content; the same main-process and
     * non-empty rules apply.
     */
    public final void writeOtherInfoBackup( Context context, String otherInfoBackup, boolean isMainProcess ) {
        try {
            if (!TextUtils.isEmpty( otherInfoBackup )) {
                if (isMainProcess) {
                    String cp          = getOtherBackupPath( context );
                    boolean configBool = FileProcessingUtils.writeStringToFile( new File( cp ), otherInfoBackup );
                    LogUtil.d( TAG, "writeOtherInfoBackup -> writeOtherInfoBackup: " + configBool );
                }
            }
        }
        catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the launch times against the so config only when UniFixSoUtils reports a so version
     * copied in this launch (copiedSoVersionCode non-zero). Failures are logged and do not
     * interrupt the rollback.
     */
    public final void recordCrashTimes( Application application, int[] timeArray ) {
        if (UniFixSoUtils.copiedSoVersionCode == 0) {
            return;
        }
        try {
            JSONObject soConfigFileJsonObject = FileProcessingUtils.readJsonObject( unifixFile );
            LaunchCrashInfo.writeSoLaunchCrashInfo( application, soConfigFileJsonObject, timeArray );
        }
        catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            LogUtil.w( TAG, "setSoCrashStatus: -> e: " + e );
        }
    }

    /**
     * Wrapper over ResourceFixer.loadResources that logs the result; false makes loadPatchFiles
     * stop before soFix.
     */
    public boolean resFix( Application application, String newApkDirectoryFor64BitAbi, String newConfigInfoPath, long apkVersionCode ) {
        boolean isExtract = ResourceFixer.loadResources( application, newApkDirectoryFor64BitAbi, newConfigInfoPath, apkVersionCode );
        if (isExtract) {
            LogUtil.i( TAG, "tryLoadPatchFilesInternal: load resources succeed" );
            return true;
        }
        else {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: load resources error" );
            return false;
        }
    }

    /**
     * Marks the current so version as bad after a launch-crash rollback. If a so version was
     * copied, its current_ctrl record is banned. Then either every so version for a newer patch
     * version is invalidated, or the current control directory's so_fix_flag is cleared. For
     * example, toSo passes equal codes such as 120 and 120, which takes the flag-clearing branch;
     * a rollback of patch 121 on installed 120 invalidates by version.
     */
    public void setSoCrashStatus(Application application, long runningVersionCode, long newApkVersionCode) {
        try {
            if (UniFixSoUtils.copiedSoVersionCode > 0) {
                try {
                    JSONObject    cfg     = UniFixSoUtils.getUniFixSoConfigContent(application);
                    String        ctrlVal = cfg == null ? null : cfg.optString( "current_ctrl" );

                    if (TextUtils.isEmpty(ctrlVal)) {
                        LogUtil.w(TAG, "setSoCrashStatus: no usable CURRENT_CTRL, skip so ban record");
                    } else {
                        LaunchCrashInfo.setSoLaunchCrashBanned(application, runningVersionCode, newApkVersionCode, UniFixSoUtils.copiedSoVersionCode, ctrlVal);
                    }
                }
                catch (Throwable t) {
                    LogUtil.e(TAG, "setSoCrashStatus -> t: " + t);
                }
            }

            if (newApkVersionCode > runningVersionCode) {
                UniFixSoUtils.invalidateSoVersionsByApkVersion(application, newApkVersionCode);
            }
            else {
                JSONObject    cfg     = UniFixSoUtils.getUniFixSoConfigContent(application);
                if (cfg == null) {
                    LogUtil.w(TAG, "setSoCrashStatus: current so config not found, skip source flag reset");
                } else {
                    String ctrlVal = cfg.optString( "current_ctrl" );
                    if (TextUtils.isEmpty(ctrlVal)) {
                        LogUtil.w(TAG, "setSoCrashStatus: current so config has empty CURRENT_CTRL");
                    } else {
                        File soCfg = new File(new File(UniFixSoUtils.getSoUfRootDir(application), ctrlVal), "unifixSoConfig.info");
                        UniFixSoUtils.updateSoConfigInfoFile(soCfg, "so_fix_flag", 0);
                    }
                }
            }
        }
        catch (Throwable t) {
            LogUtil.e(TAG, "setSoCrashStatus -> t: " + t);
        }

        // The static so state is reset even after a failure, so later steps in this launch, such
        // as soFix's SoUpdateFlag write, see no copied so.
        UniFixSoUtils.copiedSoFlag = false;
        UniFixSoUtils.copiedSoVersionCode = 0;
        UniFixSoUtils.lastSoRunningVersionCode = 0;
        UniFixSoUtils.engineVersion = null;
    }

    /**
     * Final step of both paths; toSo passes null for originReadySoPath and both info strings. It
     * checks libraries for these projects, tags crash reports, loads the native libraries, then
     * publishes engine, so and patch state into classes resolved through the patch class loader.
     * On the full-patch path it finally restores runtime flags and writes backups.
     */
    public void soFix( Application application, final String originReadySoPath, final String soFixedDirPath, final String newConfigInfoPath, final int newApkVersionCode, String newApkVersionName, boolean soFixFlag, int soVersionCode, String soVersionName, boolean isCompatible, final String unifixApkConfigBackupInfo, final String unifixOtherBackupInfo, boolean isMainProcess ) {
        LogUtil.i( TAG, "soFix" );

        final String crashHunterValue;
        final String soFixCrashHunterValue;
        String channelId = UniFixInfoUtil.getMetaData( application, "UNIFIX_CHANNEL_ID" );
        // These two strings are used only in the log line further down; the crash tags are built
        // separately.
        crashHunterValue = channelId + newApkVersionName + "(" + newApkVersionCode + ")";
        soFixCrashHunterValue = channelId + " " + soVersionName + "(" + soVersionCode + ")" + "(isCompatible: " + isCompatible + ")";

        String directorySo = soFixedDirPath;
        // Classes below are resolved through this loader so the values land where patched code
        // reads them; CrashHunterSetting falls back to the class linked here when the loader is
        // null.
        ClassLoader classLoader = SystemClassLoaderAdder.getmCLoader();
        // Libraries under app_so_uf are checked with checkIl2cppReady in the main process and
        // checkOnlyCurrentIl2cpp elsewhere. A null result removes the patch dex and returns before
        // soFixed, flags or backups are set; a result equal to originReadySoPath switches loading
        // to the patch's own lib directory.
        if( isUnityProject && soFixedDirPath.contains( "app_so_uf" ) ) {
            long starttime = System.currentTimeMillis();
            String path = null;
            if (isMainProcess) {
                path = UnityTools.checkIl2cppReady( application, originReadySoPath, soFixedDirPath );
            } else {
                path = UnityTools.checkOnlyCurrentIl2cpp( application, originReadySoPath, soFixedDirPath );
            }
            LogUtil.d( TAG, "soFix -> checkIl2cpp time consumption: " + (System.currentTimeMillis() - starttime) );
            LogUtil.d( TAG, "soFix -> checkedSoPath: " + path );
            if( path == null ) {
                try {
                    SystemClassLoaderAdder.uninstallPatchDex( application.getClassLoader() );
                } catch (Throwable t) {
                    LogUtil.e( TAG, "unity project uninstallPatchDex failed" + t.getMessage() );
                }
                LogUtil.d( TAG, "unity project failed to fix" );
                return;
            }

            if( path.equals( originReadySoPath ) ) {
                directorySo = originReadySoPath;
            }
        }

        LogUtil.i( TAG, "tryLoadPatchFilesInternal crashHunterValue : "+crashHunterValue+" soFixCrashHunterValue: "+soFixCrashHunterValue );
        try {
            LogUtil.i( TAG, "tryLoadPatchFilesInternal classloader: "+classLoader );
            Class<?> crashHunterClass = null;
            if( classLoader != null ) {
                crashHunterClass = Class.forName( "com.netease.ntunisdk.unifix_hotfix_library.crash.CrashHunterSetting", true, classLoader );
            } else {
                crashHunterClass = CrashHunterSetting.class;
            }

            Method crashHunter = crashHunterClass.getDeclaredMethod( "setOnCrashHunter", String.class, String.class );
            crashHunter.invoke( null, "hotfix_channel_id", channelId );
            crashHunter.invoke( null, "hotfix_version", newApkVersionName + "(" + newApkVersionCode +  ")" );
            // The sofix tags are reported only when the so config was validated in loadPatchFiles,
            // or always on the so-only path, where toSo passes true.
            if ( soFixFlag ) {
                crashHunter.invoke( null, "sofix_version", soVersionName + "(" + soVersionCode + ")" );
                crashHunter.invoke( null, "sofix_is_compatible", String.valueOf( isCompatible ) );
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtil.e( TAG, "tryLoadPatchFilesInternal crashHunter reflect fail : " + t.getMessage() );
        }

        LogUtil.i( TAG, "soFix directorySo: "+directorySo );
        LogUtil.i( TAG, "soFix originReadySoPath: "+originReadySoPath );
        String theApkHotFixSoPath = null;
        // The patch's own lib directory is passed as a second source only when it differs from the
        // directory being loaded; on the so-only path it is null.
        if( originReadySoPath != null &&  !originReadySoPath.equals( directorySo ) ) {
            theApkHotFixSoPath = originReadySoPath;
        }
        LogUtil.i( TAG, "soFix theApkHotFixSoPath: "+theApkHotFixSoPath );
        boolean injection = SoFixer.loadNativeLibrary( application, directorySo, theApkHotFixSoPath );
        // On success the new library directory is stored in unifixApplication.info and the package
        // manager is hooked. ApplicationInfo.nativeLibraryDir is replaced unless isUnityProject is
        // true and UNITY_COMPATIBILITY is not 1. soPath is set only here.
        if( injection ) {
            UniFixInfoUtil.writeUnifixApplicationInfo( newConfigInfoPath, "unifix_native_library_dir", SoFixer.nativeLibraryDir );
            LogUtil.i( TAG, "soFix isUnityProject: " + isUnityProject + ", unityCompatibility: " + UnityVersionFlag.UNITY_COMPATIBILITY );
            if( !isUnityProject || (UnityVersionFlag.UNITY_COMPATIBILITY == 1) ) {
                application.getApplicationInfo().nativeLibraryDir = SoFixer.nativeLibraryDir;
                LogUtil.i( TAG, "tryLoadPatchFilesInternal: load so succeed | nativeLibraryDir path : " + application.getApplicationInfo().nativeLibraryDir );
            }
            PackageManagerHook.hookPackageManager(SoFixer.nativeLibraryDir, application.getPackageName());
            soPath = directorySo;
            LogUtil.i( TAG, "soFix finalSoPath: "+soPath );
        }
        else {
            LogUtil.w( TAG, "tryLoadPatchFilesInternal: load so error" );
        }

        // The engine version is published only when UniFixSoUtils set a non-empty value; after
        // setSoCrashStatus it is null and this step is skipped.
        try {
            LogUtil.d( TAG, "engineVersion: " + UniFixSoUtils.engineVersion );
            if (TextUtils.isEmpty( UniFixSoUtils.engineVersion )) {
                LogUtil.d( TAG, "engineVersion is empty" );
            }
            else {
                Class<?> uniFixToShellImpl = Class.forName( "com.netease.ntunisdk.unifix_hotfix_library.EngineVersion", false, classLoader );
                Field engineVersion        = uniFixToShellImpl.getDeclaredField( "engineVersion" );
                engineVersion.set( null, UniFixSoUtils.engineVersion );
            }
        }
        catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            LogUtil.e( TAG, "record engine version, Exception : " + e.getMessage() );
        }

        // A copied so publishes the old and new so version codes with soUpdateFlag; these projects
        // also get the library directory and patch version code. A missing class or field is only
        // logged.
        try {
            Class<?> uniFixToShellImpl = Class.forName( "com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag", false, classLoader );
            if (UniFixSoUtils.copiedSoFlag) {
                Field soUpdateFlag = ShareReflectUtil.findField( uniFixToShellImpl, "soUpdateFlag" );
                soUpdateFlag.setBoolean( null, true );
                Field soVersionCodeOld = ShareReflectUtil.findField( uniFixToShellImpl, "soVersionCodeOld" );
                soVersionCodeOld.setInt( null, UniFixSoUtils.lastSoRunningVersionCode );
                Field soVersionCodeField = ShareReflectUtil.findField( uniFixToShellImpl, "soVersionCode" );
                soVersionCodeField.setInt( null, UniFixSoUtils.copiedSoVersionCode );
            }
            Field newSoPath            = ShareReflectUtil.findField( uniFixToShellImpl, "newSoPath" );
            Field unityProjectRunningVer = ShareReflectUtil.findField( uniFixToShellImpl, "unityProjectRunningVer" );
            if (isUnityProject) {
                newSoPath.set( null, SoFixer.nativeLibraryDir );
                unityProjectRunningVer.set( null, String.valueOf( newApkVersionCode ) );
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtil.e( TAG, "record so fix success Exception : " + e.getMessage() );
        }

        // Tells UniFixToShellImpl that a full patch is active; nothing is published when
        // apkHotFixInfo was never set.
        try {
            if (LogUtil.isDebug) {
                LogUtil.d( TAG, "apkHotFixInfo: " + apkHotFixInfo );
            }
            if (apkHotFixInfo != null) {
                Class<?> uniFixToShellImpl = Class.forName( "com.netease.ntunisdk.unifix_hotfix_library.UniFixToShellImpl", false, classLoader );
                Field path                 = uniFixToShellImpl.getDeclaredField( "uniFixApkPath" );
                path.set( null, apkHotFixInfo.apkPath );
                Field versionCode = uniFixToShellImpl.getDeclaredField( "uniFixVersionCode" );
                versionCode.set( null, apkHotFixInfo.versionCode );
                Field versionName = uniFixToShellImpl.getDeclaredField( "uniFixVersionName" );
                versionName.set( null, apkHotFixInfo.versionName );
                Field hasHotFix = uniFixToShellImpl.getDeclaredField( "hasHotFix" );
                hasHotFix.set( null, true );
            }
        }
        catch (Throwable t) {
            LogUtil.e( TAG, "inject info required for unisec, error: " + t );
        }

        soFixed = true;
        // Only the full-patch path has originReadySoPath. The main process restores the two flags
        // cleared by resetRuntimeFlags, both in the live config and in the backup text, so
        // secondary processes reading the backup see allow_unifix 1. If the JSON fails to parse,
        // the unmodified config is backed up.
        if (originReadySoPath != null) {
            String runtimeInfoBackup = unifixApkConfigBackupInfo;
            if (isMainProcess) {
                try {
                    String newConfigInfo                = UniFixInfoUtil.getUniFixDir( application );
                    HashMap<String, Object> allowUnifix = new HashMap<>();
                    allowUnifix.put( "unifix_effective", 1 );
                    allowUnifix.put( "allow_unifix", 1 );
                    UniFixInfoUtil.writeUnifixApkConfigInfoMap( newConfigInfo, allowUnifix );
                    JSONObject allowConfig = new JSONObject( unifixApkConfigBackupInfo );
                    allowConfig.put( "unifix_effective", 1 );
                    allowConfig.put( "allow_unifix", 1 );
                    runtimeInfoBackup = allowConfig.toString();
                }
                catch (Exception allowE) {
                    LogUtil.e( TAG, "restore runtime flags error: " + allowE.getMessage() );
                }
            }

            soFixApplied = true;
            writeApkConfigBackup( application, runtimeInfoBackup, isMainProcess );
            writeOtherInfoBackup( application, unifixOtherBackupInfo, isMainProcess );
        }
        // The overlay-install flag is reset only in the main process, only when a so version was
        // copied and its config validated, and only for libraries under app_so_uf; it is reset on
        // the so directory's parent.
        if (isMainProcess && UniFixSoUtils.copiedSoFlag && soFixFlag) {
            if (directorySo.contains( "app_so_uf" )) {
                try {
                    File soDir = new File(directorySo).getParentFile();
                    UniFixSoUtils.resetOverlayInstallFlag( soDir );
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Entry point for each process start. For the main process it resets runtime flags and saves
     * the base version. In the supported SDK range it runs loadPatchFiles and verifyIl2cpp;
     * otherwise it only stores the ABIs. It then runs clearStaleState and, in the main process,
     * writes the launch time. A null isMainProcess skips every main-only step and loadPatchFiles;
     * loading errors are logged, never thrown.
     */
    public void tryLoad( Application application, Context context, Boolean isMainProcess ) {

        LogUtil.i( TAG, "tryLoad" );

        long current = SystemClock.elapsedRealtime();

        if ((isMainProcess != null) && isMainProcess) {
            // Runs before loading so that allow_unifix and unifix_effective reflect only what this
            // launch achieves.
            resetRuntimeFlags( application );
            UnifixBaseVersionStore.saveBaseVersionAtLaunch(application);
        }

        if (CompatibilityRangeReader.isSdkInRange( application )) {
            LogUtil.i( TAG, "tryLoad -> isMainProcess: "+isMainProcess );
            if (isMainProcess == null) {
                LogUtil.e( TAG, "tryLoad -> isMainProcess is null" );
            }
            else {
                try {
                    loadPatchFiles( application, context, isMainProcess );
                }
                catch (Exception e) {
                    if (LogUtil.isDebug) {
                        e.printStackTrace();
                    }
                    ExceptionLogger.logException( "tryLoad -> tryLoadPatchFilesInternal e: ", e, TAG );
                }

                try {
                    // verify IL2CPP for Unity projects or when the project type is unknown
                    if ( (isMainProcess) && (isUnityProject == null || isUnityProject) ) {
                        // soPath is null here when no native library was loaded in this launch.
                        UnityTools.verifyIl2cpp(application, soPath);
                    }
                }
                catch (Exception e) {
                    if (LogUtil.isDebug) {
                        e.printStackTrace();
                    }
                    ExceptionLogger.logException( "tryLoad -> verifyIl2cpp e: ", e, TAG );
                }
            }
        }
        else {
            LogUtil.e( TAG, "tryLoad: android version no support " + Build.VERSION.SDK_INT );
            writeAbis( application, isMainProcess );
        }

        // Must run after loading, because it reads soFixed, soPath and soFixApplied as set by this
        // launch.
        clearStaleState( application, isMainProcess );

        if ((isMainProcess != null) && isMainProcess) {
            // Only the main process writes the launch time, at the very end of the start sequence.
            LaunchTimeUtil.writeLaunchTime( application );
        }

        current = SystemClock.elapsedRealtime() - current;
        LogUtil.i( TAG, "tryLoad: " + current );

    }

    /**
     * Non-rollback variant: the launch-crash guard runs before the so directory is loaded.
     */
    public void toSo( Application application, String fixedSoPath, boolean isMainProcess, long currentRunningVersionCode ) {
        toSo( application, fixedSoPath, isMainProcess, currentRunningVersionCode, false );
    }

    /**
     * So-only path. Unless isCrashRollback is set, it applies the same launch-crash guard as
     * loadPatchFiles. It loads only when the so config has so_fix_flag 1 and all five keys are
     * present; otherwise it returns without loading, and a missing key is only logged. Dex is
     * loaded from the installed package path, then soFix runs with no full-patch data.
     */
    public void toSo( Application application, String fixedSoPath, boolean isMainProcess, long currentRunningVersionCode, boolean isCrashRollback ) {
        LogUtil.i( TAG, "toSo" );

        if (isCrashRollback) {
            LogUtil.i( TAG, "toSo: skip so crash guard (crash rollback fallback)" );
        } else {
            boolean isRepeatedCrash = true;
            int[] timeArray;
            if (isMainProcess) {
                timeArray = AppTimeRecorder.getInstance(null).getRecords();
            }
            else {
                timeArray = new int[0];
            }
            if (timeArray.length >= crashPolicy.maxRepeatedCrashTimes) {
                isRepeatedCrash = isLaunchRepeatedCrash(application, timeArray);
                if (isRepeatedCrash) {
                    recordCrashTimes(application, timeArray);
                    if (RollbackCrashControl.isRollbackDisabled(application)) {
                        isRepeatedCrash = false;
                    }
                }
                if (isRepeatedCrash) {
                    LogUtil.w(TAG, "tryLoadPatchFilesInternal: crash time more than 3");
                    // Equal version codes make setSoCrashStatus clear so_fix_flag for the current
                    // control directory rather than invalidating by patch version.
                    setSoCrashStatus(application, currentRunningVersionCode, currentRunningVersionCode);
                    String fallbackSoDir = UniFixSoUtils.getSoDirWithoutFullConfig(application, isUnityProject, unityCompatibility, isMainProcess);
                    // After the ban, UniFixSoUtils is asked again; a different loadable directory
                    // is tried at once with isCrashRollback true, which skips the guard and so
                    // cannot recurse a second time.
                    if (!TextUtils.isEmpty( fallbackSoDir ) && !fallbackSoDir.equals( fixedSoPath ) && SoFixer.canLoadNativeLibrary( fallbackSoDir, Build.SUPPORTED_ABIS )) {
                        LogUtil.i( TAG, "toSo: crash rollback, fallback to next valid so in this launch: " + fallbackSoDir );
                        toSo(application, fallbackSoDir, isMainProcess, currentRunningVersionCode, true);
                    } else {
                        LogUtil.i( TAG, "toSo: crash rollback, no valid history so, launch with install version" );
                    }
                    return;
                }

            }
        }

        JSONObject soFixInfoJson = UniFixSoUtils.getUniFixSoConfigContent( application );
        if (soFixInfoJson != null) {
            int soFlag = soFixInfoJson.optInt( "so_fix_flag" );
            if (soFlag == 1) {
                try {
                    int    soVersionCode               = soFixInfoJson.getInt( "so_version_code" );
                    String soVersionName               = soFixInfoJson.getString( "so_version_name" );
                    int    fullFixApkVersionCode       = soFixInfoJson.getInt( "full_fix_apk_version_code" );
                    String fullFixApkVersionName       = soFixInfoJson.getString( "full_fix_apk_version_name" );
                    boolean isCompatible = soFixInfoJson.getBoolean( "compatible" );
                    // The so directory's parent serves as the config directory for dexFix and for
                    // soFix's application-info writes.
                    String parentPath = (new File(fixedSoPath)).getParentFile().getAbsolutePath();

                    String newApkDirectoryFor64BitAbi = application.getPackageResourcePath();
                    String newConfigInfoPath = parentPath;

                    boolean isDexFix = dexFix( application, newApkDirectoryFor64BitAbi, newConfigInfoPath, newConfigInfoPath, currentRunningVersionCode );
                    if (!isDexFix) {
                        return;
                    }
                    // Null origin and info strings keep soFix from restoring runtime flags or
                    // writing backups, so soFixApplied stays false.
                    soFix(application, null, fixedSoPath, parentPath, fullFixApkVersionCode, fullFixApkVersionName, true, soVersionCode, soVersionName, isCompatible, null, null, isMainProcess);
                }
                catch (JSONException e) {
                    LogUtil.e( TAG, "getSoFixInfo Exception: " + e.getMessage() );
                }
            }
        }
    }

}
