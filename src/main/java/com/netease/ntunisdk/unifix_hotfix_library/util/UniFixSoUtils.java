/*
 * Manages native-library hotfix versions kept in the app-private so_uf directory. Each so_ver_
 * subdirectory holds its own unifixSoConfig.info and lib/<abi> files, and a root
 * unifixSoConfig.info holds the active copy. The selection methods filter the per-version configs
 * that are valid (so_fix_flag 1 and a non-empty lib dir) and match their version codes against the
 * installed or running APK and an optional Unity running version. They then copy the chosen config
 * over the root file, return its lib path and record its values in the static fields. The
 * invalidation methods rewrite flags in per-version configs, and deleteNeedlessSo reads those
 * flags to decide which dirs to keep, deletes the rest and refreshes Unity il2cpp caches; most
 * public methods are synchronized on the class so these file reads and writes do not interleave
 * within one process.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UniFixSoUtils {

    public static final String TAG = "SoFixBaseUtils";

    /**
     * Set true by copySoConfigInfo once a per-version config has been copied over the root config;
     * nothing in this class sets it back to false.
     */
    public static boolean copiedSoFlag = false;

    /**
     * so_version_code of the config most recently copied by copySoConfigInfo; stays 0 until a copy
     * succeeds.
     */
    public static int copiedSoVersionCode = 0;

    /**
     * last_so_running_version_code read from that same copied config.
     */
    public static int lastSoRunningVersionCode = 0;

    /**
     * engine_version from the copied config; optString makes it an empty string when the key is
     * absent, so it is null only before any copy.
     */
    public static String engineVersion = null;

    public static int soFixCount = 0;

    /**
     * Withdraws every per-version config whose so_fix_flag is 1 by writing four keys at once;
     * configs with another flag or that read as null are skipped. A failed write makes the result
     * false, but the loop goes on so other dirs are still marked. The flag 0 and go-back markers
     * are what deleteNeedlessSo later uses to delete these dirs.
     */
    public static synchronized boolean invalidateAllSoVersions(Context context)
    {
        File root = getSoUfRootDir(context);
        if (root == null) {
            return true;
        }
        boolean allSuccess = true;
        for (Map.Entry<String, JSONObject> entry : listSoVerConfigs(context)) {
            String dirName = entry.getKey();
            JSONObject config = entry.getValue();
            // The -1 default means a config lacking so_fix_flag is treated as not active and left
            // untouched.
            if (config == null || config.optInt("so_fix_flag", -1) != 1) {
                continue;
            }
            File separatedConfigFile = new File(new File(root, dirName), "unifixSoConfig.info");
            Map<String, Object> updates = new HashMap<>();
            updates.put("so_fix_flag", 0);
            updates.put("so_fix_version_need_go_back", 1);
            updates.put("so_fix_after_overlay_install", false);
            updates.put("so_fix_unity_not_running_yet", false);
            if (updateSoConfigInfoMulti(separatedConfigFile, updates)) {
                LogUtil.i(TAG, "invalidateAllSoVersions marked: " + dirName);
            } else {
                LogUtil.e(TAG, "invalidateAllSoVersions failed: " + dirName);
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    /**
     * Sets so_fix_flag to 0, keeping all other keys, only in the valid configs (flag 1, non-empty
     * lib dir) whose full_fix_apk_version_code equals the given value. An exception on one entry
     * is logged and the loop moves on to the next.
     */
    public static synchronized void invalidateSoVersionsByApkVersion(Context context, long fullFixApkVersion) {
        List<Map.Entry<String, JSONObject>> items = listValidSoVerConfigs(context);
        File soUfRootDir = getSoUfRootDir(context);
        for (Map.Entry<String, JSONObject> entry : items) {
            JSONObject config = entry.getValue();
            if (config == null) {
                continue;
            }
            try {
                // With the -1 default, a config lacking the key never matches unless -1 itself is
                // passed in.
                long cFullFixApkVersion = config.optLong("full_fix_apk_version_code", -1);
                if (cFullFixApkVersion != fullFixApkVersion) {
                    continue;
                }
                File separatedConfigFile = new File(new File(soUfRootDir, entry.getKey()), "unifixSoConfig.info");
                LogUtil.i(TAG, "invalidateSoVersionsByApkVersion -> "
                        + entry.getKey() + " fullFixApkVersion=" + cFullFixApkVersion);
                updateSoConfigInfoFile(separatedConfigFile, "so_fix_flag", 0);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "invalidateSoVersionsByApkVersion iter JSONException: " + e.getMessage());
            }
        }
    }

    /**
     * Checks only that the root active config exists, not that it parses or carries so_fix_flag 1.
     */
    public static synchronized boolean hasUniFixSoConfig(Context context) {
        File uniFixSoConfigFile = getUniFixSoConfigFile(context);
        return uniFixSoConfigFile.exists();
    }

    /**
     * A missing or empty so_addition_dir counts as present, so only a configured path that no
     * longer exists makes a config ineligible.
     */
    public static boolean isSoAdditionDirMissing(JSONObject config) {
        String path = config.optString("so_addition_dir", "");
        if (path.isEmpty()) {
            return false;
        }
        return !new File(path).exists();
    }

    /**
     * Lists every so_ver_ subdirectory that has a config file, with no filtering on flags and in
     * File.listFiles order, which is not sorted. The value is whatever readJsonObject returns for
     * the file, and callers here check it for null before use.
     */
    public static List<Map.Entry<String, JSONObject>> listSoVerConfigs(Context context) {
        List<Map.Entry<String, JSONObject>> result = new ArrayList<>();
        File root = getSoUfRootDir(context);
        if (root == null || !root.exists()) {
            return result;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                String name = f.getName();
                if (name.startsWith("so_ver_")) {
                    File cfg = new File(f, "unifixSoConfig.info");
                    if (cfg.exists()) {
                        JSONObject json = FileProcessingUtils.readJsonObject(cfg);
                        result.add(new AbstractMap.SimpleEntry<>(name, json));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps only so_ver_ dirs whose config reads, has so_fix_flag exactly 1 and whose
     * lib/<current_abi> dir under current_ctrl holds at least one entry. getInt throws when
     * so_fix_flag is missing or not numeric, and the catch then drops that entry.
     */
    public static List<Map.Entry<String, JSONObject>> listValidSoVerConfigs(Context context) {
        List<Map.Entry<String, JSONObject>> result = new ArrayList<>();
        File root = getSoUfRootDir(context);
        if (root == null || !root.exists()) {
            return result;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                String name = f.getName();
                if (!name.startsWith("so_ver_")) {
                    continue;
                }
                File cfg = new File(f, "unifixSoConfig.info");
                JSONObject json = FileProcessingUtils.readJsonObject(cfg);
                if (json == null) {
                    continue;
                }
                try {
                    if (json.getInt("so_fix_flag") != 1) {
                        continue;
                    }
                    if (!hasSoLibFiles(context, json)) {
                        continue;
                    }
                    result.add(new AbstractMap.SimpleEntry<>(name, json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // newest so version first
        Collections.sort(result, new Comparator<Map.Entry<String, JSONObject>>() {
            @Override
            public int compare(Map.Entry<String, JSONObject> a, Map.Entry<String, JSONObject> b) {
                // Integer.compare(b, a) rather than (a, b) gives descending order; for example
                // so_version_code 3, 7, 5 sort to 7, 5, 3.
                try {
                    int aVersion = a.getValue().getInt("so_version_code");
                    int bVersion = b.getValue().getInt("so_version_code");
                    return Integer.compare(bVersion, aVersion);
                } catch (JSONException e) {
                    return 0;
                }
            }
        });
        return result;
    }

    /**
     * Finds the lib dir to load when no full config is available. In a subprocess it delegates to
     * selectSoByInstallVersion, which scans per-version configs; otherwise it reads only the root
     * active config. The returned path is not checked for existence, and null means no match.
     */
    public static synchronized String getSoDirWithoutFullConfig(Context context, boolean unityRunningJudge, int curUnityRunningFixApkVersion, boolean isInSubprocess) {
        LogUtil.i(TAG, "noFullConfigInfo");
        if (isInSubprocess) {
            return selectSoByInstallVersion(context, unityRunningJudge, curUnityRunningFixApkVersion);
        }
        String noFullInfo = null;
        try {
            File configFile = getUniFixSoConfigFile(context);
            if (configFile.exists()) {
                JSONObject configInfo = FileProcessingUtils.readJsonObject(configFile);
                int soBaseApkVersion = configInfo.getInt("base_apk_version_code");
                int curApkVersion = UniFixInfoUtil.getVersionCode(context);
                int fullFixApkVersion = configInfo.getInt("full_fix_apk_version_code");
                // Installed APK version, base version and full-fix version must all be the same
                // value; for example 100/100/100 passes, while installed 101 with base 100 leaves
                // the result null.
                if (curApkVersion == soBaseApkVersion && fullFixApkVersion == curApkVersion) {
                    if (unityRunningJudge) {
                        // The empty statement means: go on only when a Unity running version is
                        // known (non-zero) and equals the full-fix version; otherwise return null.
                        if (curUnityRunningFixApkVersion != 0 && fullFixApkVersion == curUnityRunningFixApkVersion) ;
                        else {
                            LogUtil.e(TAG, "noFullConfigInfo -> failed to match version in unity project in subprocess");
                            return noFullInfo;
                        }
                    }
                    String currentCtrl = configInfo.getString("current_ctrl");
                    LogUtil.d(TAG, "noFullConfigInfo -> subprocess ctrl: " + currentCtrl);
                    noFullInfo = FileProcessingUtils.joinPath(getSoUfRootDir(context).getAbsolutePath(), currentCtrl, "lib");
                }
            }
        } catch (Exception e) {
            // A missing key, or a null read result, throws inside the try and leaves the result
            // null.
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
        }
        return noFullInfo;
    }

    /**
     * Replaces the file's contents with exactly the map's entries, so keys in the file but not in
     * the map are dropped; updateSoConfigInfoMulti instead merges. Any failure, JSON errors
     * included, returns false.
     */
    public static synchronized boolean overwriteSoConfigInfo(File targetConfigInfoFile, Map<String, Object> map) {
        LogUtil.i(TAG, "overwriteUniFixSoConfigInfo");
        if (targetConfigInfoFile == null || map == null) {
            LogUtil.e(TAG, "overwriteUniFixSoConfigInfo invalid args");
            return false;
        }
        try {
            JSONObject newJson = new JSONObject();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                newJson.put(e.getKey(), e.getValue());
            }
            return FileProcessingUtils.writeJsonObject(targetConfigInfoFile, newJson);
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtil.e(TAG, "overwriteUniFixSoConfigInfo error: " + t.getMessage());
            return false;
        }
    }

    /**
     * Clears so_fix_after_overlay_install in the given dir's config. A missing key defaults to
     * true here, so the file is rewritten with an explicit false even when the key was never set.
     * A config that reads as null is left alone.
     */
    public static synchronized void resetOverlayInstallFlag(File separatedConfigDir) {
        if (separatedConfigDir == null) {
            return;
        }
        File separatedConfigFile = new File(separatedConfigDir, "unifixSoConfig.info");
        JSONObject configInfo = FileProcessingUtils.readJsonObject(separatedConfigFile);
        if (configInfo != null) {
            try {
                boolean afterOverlayInstall = configInfo.optBoolean("so_fix_after_overlay_install", true);
                if (afterOverlayInstall) {
                    LogUtil.i(TAG, "resetOverlayInstallFlag -> " + separatedConfigDir.getName());
                    configInfo.put("so_fix_after_overlay_install", false);
                    FileProcessingUtils.writeStringLocked(separatedConfigFile, configInfo.toString());
                }
            } catch (Exception e) {
                LogUtil.i(TAG, "resetOverlayInstallFlag exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks a lib dir for the given APK and base version codes. When isInSubprocess is true it
     * scans valid per-version configs newest first, copies the first match over the root config
     * and returns its lib path. Otherwise it checks only the root active config and returns
     * getSoFixSoDir's result. Null means no match.
     */
    public static synchronized String selectSoByApkVersion(Context context, int apkVersionCode, int baseVersionCode, boolean unityRunningJudge, int curUnityRunningFixApkVersion, boolean isInSubprocess) {
        if (isInSubprocess) {
            for (Map.Entry<String, JSONObject> entry : listValidSoVerConfigs(context)) {
                JSONObject config = entry.getValue();
                if (config == null) {
                    continue;
                }
                try {
                    int cFullFixApkVersion = config.getInt("full_fix_apk_version_code");
                    int cSoVersionCode = config.getInt("so_version_code");
                    int cBaseVersionCode = config.getInt("base_apk_version_code");
                    // A candidate must share the base version, be built for this exact full-fix
                    // version and have a so_version_code above it; for example apkVersionCode 100
                    // matches so_version_code 101 but not 100.
                    if (cBaseVersionCode == baseVersionCode
                            && cFullFixApkVersion == apkVersionCode
                            && apkVersionCode < cSoVersionCode) {
                        if (unityRunningJudge) {
                            // A zero or different Unity running version skips this candidate, and
                            // the loop tries the next, older one.
                            if (curUnityRunningFixApkVersion != 0 && cFullFixApkVersion == curUnityRunningFixApkVersion) ;
                            else {
                                LogUtil.e(TAG, "selectSoByApkVersion -> skip(unity not running yet): " + entry.getKey());
                                continue;
                            }
                        }
                        if (isSoAdditionDirMissing(config)) {
                            LogUtil.e(TAG, "selectSoByApkVersion -> skip(so_addition dir missing): " + entry.getKey());
                            continue;
                        }
                        String currentCtrl = config.getString("current_ctrl");
                        File soRoot = getSoUfRootDir(context);
                        File cfgFile = FileProcessingUtils.buildFile(
                                soRoot.getAbsolutePath(), currentCtrl, "unifixSoConfig.info");
                        LogUtil.i(TAG, "selectSoByApkVersion select dir=" + entry.getKey()
                                + " fullFixApkVersion=" + cFullFixApkVersion
                                + " soVersionCode=" + cSoVersionCode);
                        // If the copy fails, the loop goes on to the next candidate instead of
                        // returning.
                        if (copySoConfigInfo(context, config, cfgFile)) {
                            return FileProcessingUtils.joinPath(soRoot.getAbsolutePath(), currentCtrl, "lib");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "selectSoByApkVersion iter JSONException: " + e.getMessage());
                }
            }
            LogUtil.i(TAG, "selectSoByApkVersion no so matches apkVersionCode=" + apkVersionCode);
            return null;
        }
        JSONObject configInfo = getUniFixSoConfigContent(context);
        // A missing so_fix_flag reads as 0 here, so the root config must state flag 1 explicitly.
        if (configInfo == null || configInfo.optInt("so_fix_flag", 0) != 1) {
            return null;
        }
        try {
            int soFullFixApkVersion = configInfo.getInt("full_fix_apk_version_code");
            int soBaseVersionCode = configInfo.getInt("base_apk_version_code");
            if (soFullFixApkVersion == apkVersionCode && soBaseVersionCode == baseVersionCode) {
                if (unityRunningJudge) {
                    if (curUnityRunningFixApkVersion != 0 && soFullFixApkVersion == curUnityRunningFixApkVersion) ;
                    else {
                        LogUtil.e(TAG, "selectSoByApkVersion subprocess -> skip(unity not running yet)");
                        return null;
                    }
                }
                // getSoFixSoDir also requires the lib dir to exist on disk, so a version match can
                // still yield null.
                return getSoFixSoDir(context);
            }
            LogUtil.i(TAG, "selectSoByApkVersion subprocess mismatch, fullFixApkVersion=" + soFullFixApkVersion + " soBaseVersionCode=" + soBaseVersionCode);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "selectSoByApkVersion subprocess JSONException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Chooses the newest valid per-version config built for the installed APK, that is, one whose
     * base and full-fix codes both equal it. It takes no class lock of its own; when reached
     * through getSoDirWithoutFullConfig, the caller's lock covers it. Entries that fail the Unity
     * gate, lack their so_addition_dir or fail the config copy give way to the next one.
     */
    public static String selectSoByInstallVersion(Context context, boolean unityRunningJudge, int curUnityRunningFixApkVersion) {
        int curApkVersion = UniFixInfoUtil.getVersionCode(context);
        for (Map.Entry<String, JSONObject> entry : listValidSoVerConfigs(context)) {
            JSONObject config = entry.getValue();
            if (config == null) {
                continue;
            }
            try {
                int soBaseApkVersion = config.getInt("base_apk_version_code");
                int fullFixApkVersion = config.getInt("full_fix_apk_version_code");
                if (curApkVersion != soBaseApkVersion || fullFixApkVersion != curApkVersion) {
                    continue;
                }
                if (unityRunningJudge) {
                    if (curUnityRunningFixApkVersion != 0 && fullFixApkVersion == curUnityRunningFixApkVersion) ;
                    else {
                        LogUtil.e(TAG, "selectSoByInstallVersion -> failed to match version in unity project: " + entry.getKey());
                        continue;
                    }
                }
                if (isSoAdditionDirMissing(config)) {
                    LogUtil.e(TAG, "selectSoByInstallVersion -> skip(so_addition dir missing): " + entry.getKey());
                    continue;
                }
                String currentCtrl = config.getString("current_ctrl");
                File soRoot = getSoUfRootDir(context);
                File cfgFile = FileProcessingUtils.buildFile(
                        soRoot.getAbsolutePath(), currentCtrl, "unifixSoConfig.info");
                if (copySoConfigInfo(context, config, cfgFile)) {
                    return FileProcessingUtils.joinPath(soRoot.getAbsolutePath(), currentCtrl, "lib");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "selectSoByInstallVersion iter JSONException: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Merges one key into the separate unifixSoOtherConfig.info. If the file reads as null, a
     * fresh object is used, so the write leaves the file holding only this key.
     */
    public static synchronized boolean saveOtherConfigValue(Context context, String key, Object value) {
        File otherConfigFile = getOtherConfigFile(context);
        JSONObject json = FileProcessingUtils.readJsonObject(otherConfigFile);
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
            return FileProcessingUtils.writeJsonObject(otherConfigFile, json);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies updateSoConfigInfoFile to the root active config.
     */
    public static synchronized boolean updateSoConfigInfo(Context context, String key, Object value) {
        File separatedConfigFile = getUniFixSoConfigFile(context);
        return updateSoConfigInfoFile(separatedConfigFile, key, value);
    }

    /**
     * Merges one key into the given config file. An absent file starts from an empty object and is
     * created; a file that exists but reads as null is not overwritten, and the call returns
     * false.
     */
    public static synchronized boolean updateSoConfigInfoFile(File separatedConfigFile, String key, Object value) {
        LogUtil.i(TAG, "updateUniFixSoConfigInfo file exists: " + separatedConfigFile.exists());
        JSONObject configInfo;
        if (!separatedConfigFile.exists()) {
            configInfo = new JSONObject();
        } else {
            configInfo = FileProcessingUtils.readJsonObject(separatedConfigFile);
        }
        if (configInfo == null) {
            LogUtil.e(TAG, "updateUniFixSoConfigInfo jsonObject null");
            return false;
        }
        try {
            configInfo.put(key, value);
            return FileProcessingUtils.writeJsonObject(separatedConfigFile, configInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.i(TAG, "updateUniFixSoConfigInfo JSONException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Multi-key form of updateSoConfigInfoFile with the same rules for absent and unreadable
     * files; a null or empty map returns false without touching the file. Unlike the single-key
     * form, it takes no class lock.
     */
    public static boolean updateSoConfigInfoMulti(File separatedConfigFile, Map<String, Object> kvs) {
        if (kvs == null || kvs.isEmpty()) {
            LogUtil.e(TAG, "updateUniFixSoConfigInfo(multi) empty kvs");
            return false;
        }
        LogUtil.i(TAG, "updateUniFixSoConfigInfo(multi) file exists: " + separatedConfigFile.exists() + ", count: " + kvs.size());
        JSONObject configInfo;
        if (!separatedConfigFile.exists()) {
            configInfo = new JSONObject();
        } else {
            configInfo = FileProcessingUtils.readJsonObject(separatedConfigFile);
        }
        if (configInfo == null) {
            LogUtil.e(TAG, "updateUniFixSoConfigInfo(multi) jsonObject null");
            return false;
        }
        try {
            for (Map.Entry<String, Object> e : kvs.entrySet()) {
                configInfo.put(e.getKey(), e.getValue());
            }
            return FileProcessingUtils.writeJsonObject(separatedConfigFile, configInfo);
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtil.i(TAG, "updateUniFixSoConfigInfo(multi) JSONException: " + t.getMessage());
        }
        return false;
    }

    /**
     * True only when root/current_ctrl/lib/current_abi exists and lists at least one entry; a
     * missing current_ctrl or current_abi key gives false.
     */
    public static boolean hasSoLibFiles(Context context, JSONObject config) {
        try {
            File soRoot = getSoUfRootDir(context);
            String dir = config.getString("current_ctrl");
            String curAbi = config.getString("current_abi");
            File libDir = new File(FileProcessingUtils.joinPath(soRoot.getAbsolutePath(), dir, "lib", curAbi));
            if (libDir.exists()) {
                String[] libs = libDir.list();
                if (libs != null && libs.length > 0) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds to keepKeys the non-empty content of the so_unity_sp_files_ver marker in each ABI dir
     * under the named dir's lib. Errors are logged and swallowed, so a broken dir contributes
     * nothing.
     */
    public static void collectUnityIdentityKeys(File root, String dirName, HashSet<String> keepKeys) {
        try {
            File libDir = FileProcessingUtils.buildFile(root.getAbsolutePath(), dirName, "lib");
            File[] abiDirs = libDir.listFiles();
            if (abiDirs == null) {
                return;
            }
            for (File abi: abiDirs) {
                if (!abi.isDirectory()) {
                    continue;
                }
                String k = UnityTools.readVersionFile(new File(abi, "so_unity_sp_files_ver"));
                if (k != null && !k.isEmpty()) {
                    keepKeys.add(k);
                }
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "collectUnityIdentityKeys -> t: " + t);
        }
    }

    /**
     * Copies the per-version config file over the root active config, then records its values in
     * the static fields. so_version_code is read before copying, so a config lacking it is never
     * copied. last_so_running_version_code is read after the copy and after copiedSoFlag and
     * copiedSoVersionCode are set; if it is missing, the call returns false with the root file
     * already replaced.
     */
    public static synchronized boolean copySoConfigInfo(Context context, JSONObject soConfigInfo, File soConfigInfoSrcFile) {
        LogUtil.i(TAG, "copySoConfigInfo");
        try {
            File soConfigInfoFile = getUniFixSoConfigFile(context);
            int newVersionCode = soConfigInfo.getInt("so_version_code");
            LogUtil.i(TAG, "copySoConfigInfo newSoVersion: " + newVersionCode);
            if (!FileProcessingUtils.copyFile(soConfigInfoSrcFile, soConfigInfoFile)) {
                return false;
            }
            copiedSoFlag = true;
            copiedSoVersionCode = newVersionCode;
            lastSoRunningVersionCode = soConfigInfo.getInt("last_so_running_version_code");
            engineVersion = soConfigInfo.optString("engine_version");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "copySoConfigInfo Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Full deletion of a file or tree, the top directory included.
     */
    public static boolean deleteRecursively(File file) {
        return deleteFileTree(file, null);
    }

    // with a keep set, only the unlisted children are removed and the directory itself stays
    public static boolean deleteFileTree(File fileOrDirectory, HashSet<String> keep) {
        // An absent path counts as deleted. Children are removed depth-first through
        // deleteRecursively, so keep names apply only at the top level. The first failed child
        // stops the walk and returns false, leaving later children in place.
        if (!fileOrDirectory.exists()) {
            return true;
        }
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (String child : children) {
                    if (keep != null && keep.contains(child)) {
                        continue;
                    }
                    boolean success = deleteRecursively(new File(fileOrDirectory, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // Without a keep set, the emptied directory or plain file is deleted and that result
        // returned.
        return keep == null ? fileOrDirectory.delete() : true;
    }

    /**
     * Removes so_ver_ dirs no longer needed and keeps four kinds: the active one, dirs flagged
     * after an overlay install or while Unity is not yet running, newer dirs with libs awaiting
     * use, and up to KEEP_N of the newest history dirs. For Unity projects it then prunes and
     * refills the il2cpp caches to match the kept set.
     */
    public static synchronized void deleteNeedlessSo(Context context, int runningApkVersion) {
        File soUfRootDir = getSoUfRootDir(context);
        // Dirs with these two fixed names directly under the root are deleted whenever present,
        // whatever any config says.
        for (String old : new String[]{"castor", "pollux"}) {
            File oldDir = new File(soUfRootDir, old);
            if (oldDir.exists()) {
                LogUtil.i(TAG, "deleteNeedlessSo removing old format dir: " + old);
                deleteFileTree(oldDir, null);
            }
        }
        int curApkVersion = UniFixInfoUtil.getVersionCode(context);
        LogUtil.i(TAG, "deleteNeedlessSo -> app=" + curApkVersion + " runApk=" + runningApkVersion);
        // number of older history dirs kept besides the current one
        final int KEEP_N = 2;
        String currentCtrl = null;
        int currentSoVersionCode = -1;
        final JSONObject soConfigInfo = getUniFixSoConfigContent(context);
        if (soConfigInfo != null) {
            String soDir = FileProcessingUtils.getStringValue(soConfigInfo, "current_ctrl");
            // A no_so_fixed marker or an absent current_ctrl leaves currentCtrl null, so no dir is
            // protected as active, and currentSoVersionCode stays -1, which turns off the
            // pending-newer branch below.
            if (soDir != null && !"no_so_fixed".equals(soDir)) {
                currentCtrl = soDir;
                currentSoVersionCode = soConfigInfo.optInt("so_version_code", -1);
            }
        }

        List<Map.Entry<String, JSONObject>> items = listSoVerConfigs(context);
        final HashSet<String> keep = new HashSet<>();
        HashSet<String> del = new HashSet<>();
        HashSet<String> candidates = new HashSet<>();
        List<Map.Entry<String, JSONObject>> historyElig = new ArrayList<>();
        if (currentCtrl != null) {
            keep.add(currentCtrl);
        }
        // Checks run in this order and the first that applies decides. A base older than the
        // installed APK, flag 0 or go-back deletes; overlay-install or Unity-not-running flags
        // keep. A full-fix version matching neither the running nor the installed APK deletes; a
        // version above the active one is kept only if its libs exist; anything else becomes
        // history. Configs that read as null are neither kept nor deleted.
        for (Map.Entry<String, JSONObject> entry : items) {
            String dirName = entry.getKey();
            JSONObject cfg = entry.getValue();
            if (cfg == null) {
                LogUtil.i(TAG, "deleteNeedlessSo skip (no config): " + dirName);
                continue;
            }
            if (dirName.equals(currentCtrl)) {
                continue;
            }
            int baseApkVersion = cfg.optInt("base_apk_version_code", -1);
            if (baseApkVersion < curApkVersion) {
                del.add(dirName);
                continue;
            }
            if (cfg.optInt("so_fix_flag", -1) == 0) {
                del.add(dirName);
                continue;
            }
            if (cfg.optInt("so_fix_version_need_go_back", 0) == 1) {
                del.add(dirName);
                continue;
            }
            // optBoolean defaults to false, so dirs without these keys fall through to the version
            // checks.
            boolean afterOverlayInstall = cfg.optBoolean("so_fix_after_overlay_install");
            boolean unityNotRunningYet = cfg.optBoolean("so_fix_unity_not_running_yet");
            if (afterOverlayInstall || unityNotRunningYet) {
                keep.add(dirName);
                LogUtil.i(TAG, "deleteNeedlessSo keep flagged dir: " + dirName);
                continue;
            }
            int fullApkVer = cfg.optInt("full_fix_apk_version_code", -1);
            if (fullApkVer != runningApkVersion && fullApkVer != curApkVersion) {
                del.add(dirName);
                continue;
            }
            int soVersionCode = cfg.optInt("so_version_code", -1);
            if (currentSoVersionCode >= 0 && soVersionCode > currentSoVersionCode) {
                if (hasSoLibFiles(context, cfg)) {
                    keep.add(dirName);
                    LogUtil.i(TAG, "deleteNeedlessSo keep pending-newer dir: " + dirName);
                } else {
                    del.add(dirName);
                    LogUtil.i(TAG, "deleteNeedlessSo removing incomplete newer dir: " + dirName);
                }
                continue;
            }
            // candidates makes sure each name enters the history list at most once.
            if (candidates.add(dirName)) {
                historyElig.add(entry);
            }
        }
        Collections.sort(historyElig, new Comparator<Map.Entry<String, JSONObject>>() {
            @Override
            public int compare(Map.Entry<String, JSONObject> a, Map.Entry<String, JSONObject> b) {
                try {
                    int av = a.getValue().optInt("so_version_code", -1);
                    int bv = b.getValue().optInt("so_version_code", -1);
                    return Integer.compare(bv, av);
                } catch (Throwable t) {
                    return 0;
                }
            }
        });
        // Example with installed and running APK 100 and active so_ver_5 (code 5), all others
        // built for 100: so_ver_3 with base 90 is deleted and so_ver_7 with code 7 and libs is
        // kept as pending. History so_ver_4, so_ver_2 and so_ver_1 sort to 4, 2, 1, so 4 and 2
        // stay and 1 is deleted.
        int keptHist = 0;
        for (Map.Entry<String, JSONObject> entry : historyElig) {
            String dirName = entry.getKey();
            if (keptHist < KEEP_N) {
                keep.add(dirName);
                keptHist++;
                LogUtil.i(TAG, "deleteNeedlessSo keep history dir: " + dirName);
            } else {
                del.add(dirName);
            }
        }

        for (String dirName : del) {
            File dir = new File(soUfRootDir, dirName);
            if (!dir.isDirectory()) {
                continue;
            }
            LogUtil.i(TAG, "deleteNeedlessSo removing: " + dirName);
            // The config goes first, so a tree delete that fails partway leaves a dir without
            // config; listSoVerConfigs then no longer reports it, and deleteSoVerDirsWithoutConfig
            // removes such dirs.
            File separatedCfg = new File(dir, "unifixSoConfig.info");
            if (separatedCfg.exists()) {
                separatedCfg.delete();
            }
            deleteFileTree(dir, null);
        }

        // Keys are gathered after the deletes, from every kept dir, and passed with the running
        // key to clearStaleIl2cpp as the set still in use. Each kept dir other than the active one
        // then gets its il2cpp cache extracted if absent.
        if (Boolean.TRUE.equals(UnityTools.isUnityProject(context))) {
            HashSet<String> stillNeeded = new HashSet<>();
            for (String dirName : keep) {
                collectUnityIdentityKeys(soUfRootDir, dirName, stillNeeded);
            }
            String running = UnityTools.getRunningSpFilesVer(context);
            UnityTools.clearStaleIl2cpp(context, stillNeeded, running);
            for (String dirName : keep) {
                if (dirName.equals(currentCtrl)) {
                    continue;
                }
                ensureUnitySpFilesCache(context, soUfRootDir, dirName);
            }
        }
    }

    /**
     * Deletes the whole so_uf root, the directory itself included, since no keep set is given.
     */
    public static boolean deleteAllSoDirs(Context context) {
        return deleteSoDirsExcept(context, null);
    }

    /**
     * With a keep set the root stays, and only its direct children whose names are not in keepDirs
     * are removed; those names cover so_ver_ dirs and the root config files alike.
     */
    public static boolean deleteSoDirsExcept(Context context, HashSet<String> keepDirs) {
        File root = getSoUfRootDir(context);
        return deleteFileTree(root, keepDirs);
    }

    /**
     * Removes so_ver_ dirs that lack a config file, which listSoVerConfigs and deleteNeedlessSo
     * never report.
     */
    public static synchronized void deleteSoVerDirsWithoutConfig(Context context) {
        File root = getSoUfRootDir(context);
        if (root == null || !root.exists()) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.isDirectory()) {
                continue;
            }
            String name = f.getName();
            if (!name.startsWith("so_ver_")) {
                continue;
            }
            File cfg = new File(f, "unifixSoConfig.info");
            if (!cfg.exists()) {
                LogUtil.i(TAG, "deleteSoVerDirsWithoutConfig removing orphan dir: " + name);
                deleteFileTree(f, null);
            }
        }
    }

    /**
     * Returns File.delete's result, so the result is also false when the file was already absent.
     */
    public static synchronized boolean deleteUniFixSoConfig(Context context) {
        File uniFixSoConfigFile = getUniFixSoConfigFile(context);
        return uniFixSoConfigFile.delete();
    }

    /**
     * Makes sure externalFilesDir/il2cpp_<key> holds the extracted Unity files for the named dir,
     * where key is the marker content of its first ABI dir that has one. Nothing happens for
     * non-Unity projects, when external files are unavailable, or when the cache dir already
     * carries the same key. Errors are logged and swallowed.
     */
    public static void ensureUnitySpFilesCache(Context context, File soUfRootDir, String dirName) {
        try {
            if (!Boolean.TRUE.equals(UnityTools.isUnityProject(context))) {
                return;
            }
            File externalFilesDir = context.getExternalFilesDir("");
            if (externalFilesDir == null) {
                return;
            }
            File libDir = FileProcessingUtils.buildFile(soUfRootDir.getAbsolutePath(), dirName, "lib");
            File[] abiDirs = libDir.listFiles();
            if (abiDirs == null) {
                return;
            }
            String dirKey = null;
            File dirKeyAbi = null;
            for (File abi : abiDirs) {
                if (!abi.isDirectory()) {
                    continue;
                }
                String k = UnityTools.readVersionFile(new File(abi, "so_unity_sp_files_ver"));
                if (!TextUtils.isEmpty(k)) {
                    dirKey = k;
                    dirKeyAbi = abi;
                    break;
                }
            }
            if (dirKey == null) {
                LogUtil.e(TAG, "ensureUnitySpFilesCache -> " + dirName + " has no sp_files marker, cannot extract");
                return;
            }
            File il2cppRoot = new File(externalFilesDir, "il2cpp_" + dirKey);
            File keyFile = new File(il2cppRoot, "so_unity_sp_files_ver");
            // The stored key file marks completion: it is written only after a successful unzip,
            // so an interrupted extraction has no matching key and is cleared and redone on the
            // next call.
            if (il2cppRoot.isDirectory() && dirKey.equals(UnityTools.readVersionFile(keyFile))) {
                return;
            }
            // && short-circuits, so unzipping is not tried when clearing the old dir failed.
            if (deleteFileTree(il2cppRoot, null) && UnityTools.unzipUnitySpFiles(dirKeyAbi, il2cppRoot)) {
                FileProcessingUtils.writeStringLocked(keyFile, dirKey);
                LogUtil.d(TAG, "ensureUnitySpFilesCache -> extracted: " + il2cppRoot.getName());
            } else {
                LogUtil.e(TAG, "ensureUnitySpFilesCache -> unzip failed for " + dirName);
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "ensureUnitySpFilesCache -> t: " + t);
        }
    }

    /**
     * Reads the versionCode of an APK file on disk; returns 0 for a null context or an archive the
     * package manager cannot parse.
     */
    public static int getApkVersionCode(Context context, String apkPath) {
        if (context == null) {
            return 0;
        }
        final PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (packageInfo != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
                return packageInfo.versionCode;
            } else {
                // getLongVersionCode carries versionCodeMajor in its upper 32 bits; the int cast
                // keeps only the lower 32, which is versionCode.
                return (int)packageInfo.getLongVersionCode();
            }
        }
        return 0;
    }

    /**
     * Returns the valid per-version configs, newest so_version_code first, without their dir
     * names.
     */
    public static synchronized List<JSONObject> getSoConfigs(Context context) {
        LogUtil.i(TAG, "getConfigs");
        List<JSONObject> soFullConfigs = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : listValidSoVerConfigs(context)) {
            soFullConfigs.add(entry.getValue());
        }
        return soFullConfigs;
    }

    public static String getCurrentCtrl(JSONObject configFile) {
        return FileProcessingUtils.getStringValue(configFile, "current_ctrl");
    }

    /**
     * Lives directly in the so_uf root beside the active config, apart from the per-version
     * configs.
     */
    public static File getOtherConfigFile(Context context) {
        File soUfRootDir = getSoUfRootDir(context);
        return new File(soUfRootDir, "unifixSoOtherConfig.info");
    }

    /**
     * Null both when the key is absent and when the file is absent or reads as null.
     */
    public static Object getOtherConfigValue(Context context, String k) {
        JSONObject json = FileProcessingUtils.readJsonObject(getOtherConfigFile(context));
        if (json != null && json.has(k)) {
            try {
                return json.get(k);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Creates root/currentCtrl if needed and returns the config path inside it, without creating
     * the file. Null when the directory cannot be made.
     */
    public synchronized static File getReadySoConfigInfoFile(Context context, String currentCtrl) {
        LogUtil.i(TAG, "getReadySoConfigInfoFile");
        File soUfRootDir = getSoUfRootDir(context);
        File dir = FileProcessingUtils.buildFile(soUfRootDir.getAbsolutePath(), currentCtrl);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return new File(dir, "unifixSoConfig.info");
    }

    /**
     * Reads from the root active config; null means a missing file, a null read or an absent key,
     * with no way to tell which.
     */
    public static synchronized Object getSoConfigInfoByKey(Context context, String configKey) {
        LogUtil.i(TAG, "getSoConfigInfoByKey");
        JSONObject configInfoContent = getUniFixSoConfigContent(context);
        if (configInfoContent == null) {
            return null;
        }
        try {
            if (configInfoContent.has(configKey)) {
                return configInfoContent.get(configKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getSoConfigInfoByKey JSONException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Parses the whole string on every call; invalid JSON or a missing field gives null.
     */
    public static synchronized Object parseJsonField(String jsonContent, String field) {
        try {
            JSONObject obj = new JSONObject(jsonContent);
            return obj.get(field);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized Object getJsonValue(JSONObject json, String field) {
        Object object = null;
        try {
            object = json.get(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Null when the root file is absent; otherwise whatever readJsonObject returns.
     */
    public static synchronized JSONObject getUniFixSoConfigContent(Context context) {
        LogUtil.i(TAG, "getUniFixSoConfigInfoContent");
        File uniFixSoConfigFile = getUniFixSoConfigFile(context);
        if (!uniFixSoConfigFile.exists()) {
            LogUtil.w(TAG, "file do not exist");
            return null;
        }
        JSONObject object = FileProcessingUtils.readJsonObject(uniFixSoConfigFile);
        return object;
    }

    /**
     * Path of the root active config, which the selection methods fill by copying a per-version
     * config over it.
     */
    public static synchronized File getUniFixSoConfigFile(Context context) {
        File soUfRootDir = getSoUfRootDir(context);
        return new File(soUfRootDir, "unifixSoConfig.info");
    }

    /**
     * Reads the named dir's own config; null when that file is absent.
     */
    public static synchronized JSONObject getSoConfigInfoForDir(Context context, String currentCtrl) {
        File soUfRootDir = getSoUfRootDir(context);
        File separatedCfg = FileProcessingUtils.buildFile(soUfRootDir.getAbsolutePath(), currentCtrl, "unifixSoConfig.info");
        if (!separatedCfg.exists()) {
            return null;
        }
        return FileProcessingUtils.readJsonObject(separatedCfg);
    }

    /**
     * Builds curDir/lib/curAbi without touching the disk.
     */
    public static File getSoLibDir(File curDir, String curAbi) {
        return FileProcessingUtils.buildFile(curDir.getAbsolutePath(), "lib", curAbi);
    }

    /**
     * Returns root/current_ctrl/lib from the active config only when that dir exists; a missing
     * file, a missing key or an absent dir gives null.
     */
    public static synchronized String getSoFixSoDir(Context context) {
        LogUtil.i(TAG, "getSoFixSoDir");
        try {
            JSONObject soFixInfo = getUniFixSoConfigContent(context);
            if (soFixInfo == null) {
                LogUtil.w(TAG, "getSoFixSoDir configInfoContent: null");
                return null;
            }
            String soDir = soFixInfo.getString("current_ctrl");
            File soUfRootDir = getSoUfRootDir(context);
            String soLibDir = FileProcessingUtils.joinPath(soUfRootDir.getAbsolutePath(), soDir, "lib");
            if (new File(soLibDir).exists()) {
                return soLibDir;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getSoFixSoDir JSONException e:" + e.getMessage());
        }
        return null;
    }

    /**
     * Context.getDir returns an app-private directory, creating it if needed; every path in this
     * class hangs off it.
     */
    public static synchronized File getSoUfRootDir(Context context) {
        return context.getDir("so_uf", Context.MODE_PRIVATE);
    }

}
