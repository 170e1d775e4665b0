/*
 * Manages Unity il2cpp directories under the app's external files dir. These are a running
 * "il2cpp" dir, an "il2cpp_default" backup, and versioned "il2cpp_<ver>" dirs, each tagged by a
 * "so_unity_sp_files_ver" marker file. checkIl2cppReady finds a marked dir inside a patch so
 * directory and compares its marker with the running dir's. On a mismatch it rotates the matching
 * versioned dir into place through activateIl2cppDir. The clear methods delete versioned dirs
 * found by forEachIl2cppDir. isUnityProject gates most of this and caches its answer in static
 * fields for the rest of the process.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix_hotfix_library.UnityProjectFlag;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityTools {

    public static final String TAG = "UniFix/UnityTools";
    public static final String UNITY_INFO_DIR_NAME = "uf_unity_info";
    public static final String UNITY_INFO_FILE_NAME = "unity.info";
    public static final String SP_FILES_ZIP_NAME = "unity_sp_files.zip";
    public static final String RUNNING_VERSION_KEY = "unifix_unity_project_running_version";
    public static final String IS_UNITY_PROJECT_KEY = "is_unity_project";
    public static final String IL2CPP_DIR_NAME = "il2cpp";
    public static final String IL2CPP_DEFAULT_DIR_NAME = "il2cpp_default";
    public static final String UNITY_VER_FILE_NAME = "unity.ver";
    public static final String LIB_DIR_NAME = "lib";
    public static final String UNITY_SO_NAME = "libunity.so";
    public static final String DATA_PREFIX = File.separator + "data";
    public static final String DATA_HIDDEN_PREFIX = File.separator + "data" + File.separator + ".";

    /**
     * Null means not yet resolved; once isUnityProject sets it, it is returned without rereading
     * any source. No lock guards it.
     */
    public static Boolean cachedIsUnityProject = null;
    /**
     * Set once by getRunningUnityVersion. recordUnityRunningVersion writes the info file but never
     * updates this field, so later calls in the same process see the first value read.
     */
    public static Integer cachedRunningVersion;
    /**
     * Only unzipUnitySpFiles synchronizes on this object.
     */
    public static final Object LOCK = new Object();

    /**
     * Example: platformVersion "1.2" and dataVersion 7 give "7_1.2", and buildIl2cppDirName then
     * gives "il2cpp_7_1.2".
     */
    public static String joinVersion(String platformVersion, long dataVersion) {
        return dataVersion + "_" + platformVersion;
    }

    public static String buildIl2cppDirName(String platformVersion, long dataVersion) {
        return IL2CPP_DIR_NAME + "_" + joinVersion(platformVersion, dataVersion);
    }

    /**
     * Does nothing unless isUnityProject returns TRUE; a null answer counts as not Unity. Only
     * direct child directories are visited, in whatever order listFiles returns.
     */
    public static void forEachIl2cppDir(Context context, Il2cppDirCallback callback) {
        if (!Boolean.TRUE.equals(isUnityProject(context))) return;
        File baseDir = context.getExternalFilesDir("");
        if (baseDir == null) return;
        File[] children = baseDir.listFiles();
        if (children == null) return;
        for (File dir : children) {
            if (!dir.isDirectory()) continue;
            String name = dir.getName();
            // "il2cpp_default" itself starts with "il2cpp_", so without this check the prefix test
            // below would hand the backup dir to the callback.
            if (IL2CPP_DIR_NAME.equals(name) || IL2CPP_DEFAULT_DIR_NAME.equals(name)) continue;
            if (!name.startsWith(IL2CPP_DIR_NAME + "_")) continue;
            callback.accept(dir, name);
        }
    }

    public interface Il2cppDirCallback {
        void accept(File dir, String dirName);
    }

    /**
     * Null covers a null, missing, empty or unreadable file, because every throwable is swallowed.
     * Callers therefore read null as "no marker".
     */
    public static String readVersionFile(File versionFile) {
        try {
            if (versionFile == null || !versionFile.exists()) return null;
            String content = FileProcessingUtils.readStringLocked(versionFile);
            return TextUtils.isEmpty(content) ? null : content.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Removes only the dir whose name matches this exact version pair, for example "il2cpp_7_1.2"
     * for ("1.2", 7). An empty soVersion does nothing.
     */
    public static void clearSingleIl2cpp(Context context, String soVersion, long soVerCode) {
        try {
            if (TextUtils.isEmpty(soVersion)) return;
            final String expectedDirName = buildIl2cppDirName(soVersion, soVerCode);
            forEachIl2cppDir(context, (dir, dirName) -> {
                try {
                    if (!expectedDirName.equals(dirName)) return;
                    File versionFile = new File(dir, "so_unity_sp_files_ver");
                    // The marker is deleted before the tree. If that delete fails the dir is left
                    // alone, so a dir that still carries a valid marker is never partly removed.
                    if (versionFile.exists() && !versionFile.delete()) return;
                    LogUtil.i(TAG, "clearSingleIl2cppByDirIdentity -> removing: " + dirName);
                    FileProcessingUtils.deleteRecursively(dir);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Throwable t) {
            LogUtil.e(TAG, "clearSingleIl2cppByDirIdentity -> t: " + t);
        }
    }

    /**
     * Keeps dirs whose marker equals currentRunning or appears in keepVersions, and deletes
     * markerless dirs outright. A null set does nothing, while an empty set removes every marked
     * dir except the current one.
     */
    public static void clearStaleIl2cpp(Context context, Set<String> keepVersions, String currentRunning) {
        if (keepVersions == null) return;
        try {
            forEachIl2cppDir(context, (dir, dirName) -> {
                try {
                    File versionFile = new File(dir, "so_unity_sp_files_ver");
                    String dirVer = readVersionFile(versionFile);
                    if (TextUtils.isEmpty(dirVer)) {
                        LogUtil.i(TAG, "clearIl2cppNotInKeySet -> removing markerless dir: " + dirName);
                        FileProcessingUtils.deleteRecursively(dir);
                        return;
                    }
                    if (!TextUtils.isEmpty(currentRunning) && currentRunning.equals(dirVer)) return;
                    if (keepVersions.contains(dirVer)) return;
                    // The marker goes first, so if the recursive delete stops partway, the
                    // leftover dir has no marker. The next pass then removes it through the
                    // markerless branch above.
                    if (!versionFile.delete()) return;
                    LogUtil.i(TAG, "clearIl2cppNotInKeySet -> removing: " + dirName);
                    FileProcessingUtils.deleteRecursively(dir);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Throwable t) {
            LogUtil.e(TAG, "clearIl2cppNotInKeySet -> t: " + t);
        }
    }

    /**
     * Full reset: deletes the default backup and strips the running dir's markers. It then deletes
     * every versioned dir; the running dir's other contents stay.
     */
    public static void clearIl2cppSpFiles(Context context) {
        try {
            if (!Boolean.TRUE.equals(isUnityProject(context))) return;
            File externalFilesDir = context.getExternalFilesDir("");
            if (externalFilesDir == null) return;

            File defaultDir = new File(externalFilesDir, IL2CPP_DEFAULT_DIR_NAME);
            if (defaultDir.isDirectory()) {
                LogUtil.i(TAG, "clearIl2cppSpFiles -> removing default");
                FileProcessingUtils.deleteRecursively(defaultDir);
            }

            File il2cppDir = new File(externalFilesDir, IL2CPP_DIR_NAME);
            File verFile = new File(il2cppDir, "so_unity_sp_files_ver");
            if (verFile.exists()) {
                // Removing unity.ver makes getReadyIl2cppDir report the running dir as
                // unavailable, so no later swap is attempted until it is restored.
                File unityVerFile = new File(il2cppDir, UNITY_VER_FILE_NAME);
                if (unityVerFile.exists()) {
                    unityVerFile.delete();
                }
                verFile.delete();
                LogUtil.i(TAG, "clearIl2cppSpFiles -> reset running il2cpp");
            }

            forEachIl2cppDir(context, (dir, dirName) -> {
                try {
                    File versionFile = new File(dir, "so_unity_sp_files_ver");
                    if (versionFile.exists() && !versionFile.delete()) return;
                    LogUtil.i(TAG, "clearIl2cppSpFiles -> removing: " + dirName);
                    FileProcessingUtils.deleteRecursively(dir);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Throwable t) {
            LogUtil.e(TAG, "clearIl2cppSpFiles -> t: " + t);
        }
    }

    /*
     * 检查 existSoDirPath 中就绪的 il2cpp 目录是否已在运行，若未运行则尝试将其切换为运行目录。
     * 成功返回 existSoDirPath，否则返回 readySoDirPath。
     * readySoDirPath: 失败时返回的 so 目录
     * existSoDirPath: 待检查的 so 目录
     * */
    public static String checkIl2cppReady(Context context, String readySoDirPath, String existSoDirPath) {
        LogUtil.d(TAG, "checkIl2cpp -> soDirPath: " + existSoDirPath);
        try {
            File baseDir = context.getExternalFilesDir("");
            // getReadyIl2cppDir needs both "il2cpp" and its unity.ver file. If either is missing,
            // the patch path is not used this launch.
            File runningDir = UnityTools.getReadyIl2cppDir(baseDir);
            // 1. 运行目录不可用
            if (runningDir == null) {
                LogUtil.e(TAG, "checkIl2cpp -> something wrong in il2cpp");
                return readySoDirPath;
            }

            // Takes the first subdirectory of existSoDirPath with a non-empty marker. If several
            // exist, listing order decides which one.
            UnityTools.Il2cppDirInfo info = findReadyIl2cppDir(existSoDirPath);
            if (info == null || TextUtils.isEmpty(info.version)) {
                // 3. 已存在目录中未找到版本标识
                LogUtil.e(TAG, "checkIl2cpp -> id is null");
                return readySoDirPath;
            }

            // 2. 当前运行的正是已经就绪的目录
            String dVersion = info.version;
            // A matching running marker means the swap already happened on an earlier launch, so
            // the patch path can be used as is.
            if (dVersion.equals(readDirVersion(runningDir))) {
                LogUtil.d(TAG, "checkIl2cpp -> runningDir is working");
                return existSoDirPath;
            }

            // The target name is "il2cpp_" plus the marker text, so the marker must hold the same
            // form as joinVersion. The target's own marker must also match before it is activated.
            File targetDir = new File(baseDir, IL2CPP_DIR_NAME + "_" + dVersion);
            if (targetDir.exists() && targetDir.isDirectory()) {
                String spVer = readVersionFile(new File(targetDir, "so_unity_sp_files_ver"));
                if (dVersion.equals(spVer)) {
                    // 4. 将就绪目录切换为运行目录
                    if (activateIl2cppDir(baseDir, targetDir)) {
                        File soDirQuantity = new File(existSoDirPath);
                        File parent = soDirQuantity.getParentFile();
                        if (parent != null) {
                            // After a successful swap, this flag is written as false into the
                            // config file that sits beside the patch so directory.
                            UniFixSoUtils.updateSoConfigInfoFile(new File(parent, "unifixSoConfig.info"), "so_fix_unity_not_running_yet", Boolean.FALSE);
                        }
                        LogUtil.d(TAG, "checkIl2cpp -> transform succeeded");
                        return existSoDirPath;
                    }
                    return readySoDirPath;
                }
            }
            LogUtil.e(TAG, "checkIl2cpp -> failed to find ready dir, skip so this launch");
            return readySoDirPath;
        } catch (Exception e) {
            LogUtil.e(TAG, "checkIl2cpp -> e: " + e.getMessage());
        }
        return readySoDirPath;
    }

    // 只检查当前运行的目录，不做切换
    public static String checkOnlyCurrentIl2cpp(Context context, String readySoDirPath, String existSoDirPath) {
        try {
            LogUtil.d(TAG, "onlyCheckCurrentIl2cpp -> originReadySoPath: " + readySoDirPath);
            LogUtil.d(TAG, "onlyCheckCurrentIl2cpp -> soDirPath: " + existSoDirPath);
            File runningDir = UnityTools.getReadyIl2cppDir(context.getExternalFilesDir(""));
            // 1. 运行目录不可用
            if (runningDir == null) {
                LogUtil.e(TAG, "onlyCheckCurrentIl2cpp -> something wrong in il2cpp");
                return readySoDirPath;
            }
            UnityTools.Il2cppDirInfo info = findReadyIl2cppDir(existSoDirPath);
            if (info == null || TextUtils.isEmpty(info.version)) {
                // 3. 已存在目录中未找到版本标识
                LogUtil.e(TAG, "onlyCheckCurrentIl2cpp -> id is null");
                return readySoDirPath;
            }
            String dVersion = info.version;
            // 2. 当前运行的正是已经就绪的目录
            if (dVersion.equals(readDirVersion(runningDir))) {
                LogUtil.d(TAG, "onlyCheckCurrentIl2cpp -> runningDir is working");
                return existSoDirPath;
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "onlyCheckCurrentIl2cpp -> t: " + t);
        }
        return readySoDirPath;
    }

    public static class Il2cppDirInfo {
        public final String version;
        public final File dir;

        public Il2cppDirInfo(String version, File dir) {
            this.version = version;
            this.dir = dir;
        }
    }

    /**
     * listFiles returns null when the path is not a directory, which yields null here.
     */
    public static Il2cppDirInfo findReadyIl2cppDir(String existDir) {
        File[] files = new File(existDir).listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (!file.isDirectory()) continue;
            File versionFile = new File(file, "so_unity_sp_files_ver");
            String dVersion = readVersionFile(versionFile);
            if (!TextUtils.isEmpty(dVersion)) {
                return new Il2cppDirInfo(dVersion, file);
            }
        }
        return null;
    }

    public static String readDirVersion(File dir) {
        return readVersionFile(new File(dir, "so_unity_sp_files_ver"));
    }

    /**
     * Rotates three dirs. The running dir moves to "il2cpp_" plus its own marker, or to
     * "il2cpp_default" when it has none; for example, marker "7_1.2" sends it to "il2cpp_7_1.2".
     * Whatever already sits at that name is deleted first, then readyDir is renamed to "il2cpp".
     * Returns true only when both renames succeed, the old dir has unity.ver, and copying it into
     * the new running dir succeeds.
     */
    public static boolean activateIl2cppDir(File baseDir, File readyDir) {
        File runningDir = new File(baseDir, IL2CPP_DIR_NAME);
        String currentId = readDirVersion(runningDir);
        File oldDir = TextUtils.isEmpty(currentId)
                ? new File(baseDir, IL2CPP_DEFAULT_DIR_NAME)
                : new File(baseDir, IL2CPP_DIR_NAME + "_" + currentId);
        boolean deleteOld = FileProcessingUtils.deleteRecursively(oldDir);
        // Short-circuiting stops the chain at the first failure: no rename runs unless the delete
        // reported success, and readyDir is not moved unless the running dir was.
        boolean moveOk = deleteOld && runningDir.renameTo(oldDir) && readyDir.renameTo(runningDir);
        if (moveOk) {
            File oldVerFile = new File(oldDir, UNITY_VER_FILE_NAME);
            File runningVerFile = new File(runningDir, UNITY_VER_FILE_NAME);
            // The unity.ver copy is what lets getReadyIl2cppDir accept the new running dir on
            // later checks.
            return oldVerFile.exists() && FileProcessingUtils.copyFileWithProgress(oldVerFile, runningVerFile, null);
        }
        return moveOk;
    }

    /**
     * Extracts unity_sp_files.zip from spFileDir into targetDir while holding LOCK. Directory
     * entries are skipped, and an entry with no separator aborts the whole run. The first failing
     * entry stops extraction and the method returns false; files already written stay on disk.
     * Example: entry "a/b/c.so" is written as targetDir/a/b/c.so. An IOException also returns
     * false.
     */
    public static boolean unzipUnitySpFiles(File spFileDir, File targetDir) {
        synchronized (LOCK) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(new File(spFileDir, SP_FILES_ZIP_NAME));
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                boolean unzipResult = true;
                while (enumeration.hasMoreElements()) {
                    ZipEntry zipEntry = enumeration.nextElement();
                    String entryName = zipEntry.getName();
                    if (entryName.endsWith(File.separator)) {
                        continue;
                    }
                    int lastSeparator = entryName.lastIndexOf(File.separator);
                    if (lastSeparator < 0) {
                        unzipResult = false;
                        break;
                    }
                    File outDir = new File(targetDir, entryName.substring(0, lastSeparator));
                    File outFile = new File(outDir, entryName.substring(lastSeparator + 1));
                    // Canonical paths resolve ".." segments, so an entry such as "../x.so" that
                    // would land outside targetDir ends the extraction with false.
                    if (!isInsideDir(targetDir, outFile)) {
                        LogUtil.e(TAG, "unzipUnitySpFiles -> invalid entry: " + entryName);
                        unzipResult = false;
                        break;
                    }
                    if (!outDir.exists() && !outDir.mkdirs()) {
                        unzipResult = false;
                        break;
                    }
                    if (!FileProcessingUtils.writeStream(outFile, zipFile.getInputStream(zipEntry))) {
                        unzipResult = false;
                        break;
                    }
                }
                return unzipResult;
            } catch (IOException e) {
                LogUtil.e(TAG, "unzipUnitySpFiles -> e: " + e.getMessage());
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops "/x/il2cpp_1/f" from passing as inside "/x/il2cpp".
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Assumes path starts with "/data"; its first five characters are replaced regardless.
     * Example: "/data/user/0/pkg" becomes "/data/./user/0/pkg", the same location with a "."
     * component. Paths already starting "/data/." are returned unchanged.
     */
    public static String toHiddenDataPath(String path) {
        if (path.startsWith(DATA_HIDDEN_PREFIX)) {
            return path;
        }
        return DATA_HIDDEN_PREFIX + path.substring(DATA_PREFIX.length());
    }

    /**
     * Returns the running dir's marker, or null when there is no external dir, no marker, or any
     * failure.
     */
    public static String getRunningSpFilesVer(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir("");
            if (externalFilesDir == null) {
                return null;
            }
            File currentIl2cppDir = new File(externalFilesDir, IL2CPP_DIR_NAME);
            File currentVerFile = new File(currentIl2cppDir, "so_unity_sp_files_ver");
            if (!currentVerFile.exists()) {
                return null;
            }
            return readVersionFile(currentVerFile);
        } catch (Throwable t) {
            LogUtil.e(TAG, "getRunningSpFilesVer -> t: " + t);
        }
        return null;
    }

    public static File getUnityInfoDir(Context context) {
        // Android's getDir creates the directory if needed in app-private storage, with an "app_"
        // prefix on the name.
        return context.getDir(UNITY_INFO_DIR_NAME, Context.MODE_PRIVATE);
    }

    public static File getUnityInfoFile(Context context) {
        return new File(getUnityInfoDir(context), UNITY_INFO_FILE_NAME);
    }

    /**
     * A missing file, key or non-numeric value all give 0, and that value is cached too. optInt
     * coerces the numeric string that recordUnityRunningVersion stores.
     */
    public static int getRunningUnityVersion(Context context) {
        if (cachedRunningVersion != null) {
            return cachedRunningVersion;
        }
        JSONObject jsonObject = FileProcessingUtils.readJsonObject(getUnityInfoFile(context));
        if (jsonObject != null) {
            cachedRunningVersion = jsonObject.optInt(RUNNING_VERSION_KEY);
        } else {
            cachedRunningVersion = 0;
        }
        return cachedRunningVersion;
    }

    public static File getReadyIl2cppDir(File externalFilesDir) {
        File currentIl2cppDir = new File(externalFilesDir, IL2CPP_DIR_NAME);
        if (!currentIl2cppDir.exists()) {
            return null;
        }
        File verFile = new File(currentIl2cppDir, UNITY_VER_FILE_NAME);
        if (!verFile.exists()) {
            return null;
        }
        return currentIl2cppDir;
    }

    /**
     * 判断当前游戏是否 Unity 游戏
     * 依据安装包中是否包含 libunity.so 来判断。
     * */
    public static Boolean isUnityProject(Context context) {
        if (cachedIsUnityProject != null) {
            return cachedIsUnityProject;
        }
        LogUtil.d(TAG, "isUnityProject -> UnityProjectFlag.isUnityProject: " + UnityProjectFlag.isUnityProject);
        int projectFlag = UnityProjectFlag.isUnityProject;
        if (projectFlag != 0) {
            cachedIsUnityProject = projectFlag == 2;
            return cachedIsUnityProject;
        }
        if (context == null) {
            LogUtil.e(TAG, "isUnityProject -> context is null");
            return null;
        }
        File unityInfoFile = getUnityInfoFile(context);
        JSONObject jsonObject = FileProcessingUtils.readJsonObject(unityInfoFile);
        if (jsonObject != null) {
            try {
                // getBoolean throws when the key is missing or not boolean. The cache then stays
                // null and the APK scan below runs.
                cachedIsUnityProject = jsonObject.getBoolean(IS_UNITY_PROJECT_KEY);
            } catch (JSONException e) {
                LogUtil.e(TAG, "isUnityProject -> e0: " + e.getMessage());
            }
        }
        if (cachedIsUnityProject == null) {
            long startTime = System.currentTimeMillis();
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(context.getPackageResourcePath());
                // Looks for lib/<abi>/libunity.so under five ABIs. File.separator is "/" on
                // Android, which matches zip entry names.
                cachedIsUnityProject = zipFile.getEntry(LIB_DIR_NAME + File.separator + "arm64-v8a" + File.separator + UNITY_SO_NAME) != null ||
                        zipFile.getEntry(LIB_DIR_NAME + File.separator + "armeabi-v7a" + File.separator + UNITY_SO_NAME) != null ||
                        zipFile.getEntry(LIB_DIR_NAME + File.separator + "x86_64" + File.separator + UNITY_SO_NAME) != null ||
                        zipFile.getEntry(LIB_DIR_NAME + File.separator + "x86" + File.separator + UNITY_SO_NAME) != null ||
                        zipFile.getEntry(LIB_DIR_NAME + File.separator + "armeabi" + File.separator + UNITY_SO_NAME) != null;
                // write to file
                JSONObject saveJsonObject = new JSONObject();
                // A fresh object holding only this key is written, so other keys in the info file
                // may not survive.
                saveJsonObject.put(IS_UNITY_PROJECT_KEY, cachedIsUnityProject);
                FileProcessingUtils.writeJsonObject(unityInfoFile, saveJsonObject);
            } catch (Exception e) {
                LogUtil.e(TAG, "isUnityProject -> e1: " + e.getMessage());
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "isUnityProject -> e2: " + e.getMessage());
                    }
                }
            }
            LogUtil.d(TAG, "isUnityProject -> time consumption: " + (System.currentTimeMillis() - startTime));
        }
        return cachedIsUnityProject;
    }

    // 记录当前运行的unity游戏版本
    public static void recordUnityRunningVersion(Context context, String currentUnityVer) {
        new Thread(() -> {
        	try {
	            // 若外部传入版本，则使用外部参数，否则采用当前版本号
	            String curSelfOrExtVer;
	            if (currentUnityVer == null) {
	                int curUnityVer = UniFixInfoUtil.getVersionCode(context);
	                // curVer同上次运行版本比较
	                if (curUnityVer == getRunningUnityVersion(context)) {
	                    curSelfOrExtVer = null;
	                } else {
	                    curSelfOrExtVer = curUnityVer == 0 ? null : String.valueOf(curUnityVer);
	                }
	            } else {
	                curSelfOrExtVer = currentUnityVer;
	            }
	            LogUtil.d(TAG, "recordUnityRunningVersion -> ver: " + curSelfOrExtVer);
	            if (curSelfOrExtVer != null) {
	                File unityInfoFile = getUnityInfoFile(context);
	                JSONObject jsonObject;
	                // Merging into the existing JSON keeps is_unity_project and any other keys.
	                // Unparsable content throws, is logged, and skips the write.
	                String readString = FileProcessingUtils.readStringLocked(unityInfoFile);
	                if (readString != null) {
	                    jsonObject = new JSONObject(readString);
	                } else {
	                    jsonObject = new JSONObject();
	                }
	                jsonObject.put(RUNNING_VERSION_KEY, curSelfOrExtVer);
	                FileProcessingUtils.writeJsonObject(unityInfoFile, jsonObject);
	            }
	        } catch (Exception e) {
	            LogUtil.e(TAG, "recordUnityRunningVersion -> e: " + e.getMessage());
	        }
        }).start();
    }

    /**
     * Applies when readySoPath is null or does not contain "app_so_uf", and the running dir
     * carries a marker. It deletes the running unity.ver and the default backup but keeps the
     * marker. Without unity.ver, getReadyIl2cppDir returns null, so checkIl2cppReady will not swap
     * on later launches.
     */
    public static void verifyIl2cpp(Context context, String readySoPath) {
        if (readySoPath == null || !readySoPath.contains("app_so_uf")) {
            File baseDir = context.getExternalFilesDir("");
            File runningDir = new File(baseDir, IL2CPP_DIR_NAME);
            File runningSoVer = new File(runningDir, "so_unity_sp_files_ver");
            if (runningSoVer.exists()) {
                File unityVer = new File(runningDir, UNITY_VER_FILE_NAME);
                if (unityVer.exists()) {
                    unityVer.delete();
                }
                File defaultDir = new File(baseDir, IL2CPP_DEFAULT_DIR_NAME);
                if (defaultDir.isDirectory()) {
                    LogUtil.i(TAG, "verifyIl2cpp -> removing default");
                    FileProcessingUtils.deleteRecursively(defaultDir);
                }
            }
        }
    }

}
