/*
 * Keeps launch-crash records as one JSON file per record in two folders under the UniFix data
 * directory: apk_lc/{old}_{new}.info for APK-level records and so_lc/{current_ctrl}.info for
 * so-level ones. The writers merge into any existing file, carrying its banned flag and, for APK
 * records, its reported flag. The list readers parse every .info file and sort by launchCrashTime,
 * so the getLatest methods take the last element and the getInfo methods flatten it into output
 * JSON. The listing, writing, ban-query and ban-set methods first run ensureLegacyPurged, which
 * removes old single-file records and a legacy config key once per process. Most methods catch
 * exceptions, log them and return an empty list, null, false or an empty object instead of
 * throwing.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix_hotfix_library.ExceptionLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class LaunchCrashInfo {
    public static final String TAG = "LaunchCrashInfo";

    /**
     * Key inside lcr_custom_config.info, read with a default of 3 in getLaunchCrashRollbackConfig.
     */
    public static final String KEY_MAX_REPEATED_CRASH_TIMES = "launch_repeated_crash_max_times";
    /**
     * Shared by two formats: in record files it holds the Arrays.toString text of the survive
     * times, in the custom config file it holds an int (default 3000).
     */
    public static final String KEY_SURVIVE_TIME = "survive_time";
    public static final String KEY_REPORTED = "reported";
    public static final String KEY_BANNED = "banned";
    /**
     * The stored value comes from LaunchTimeUtil.getLastLaunchTime, so it is the recorded launch
     * time rather than the moment the record was written.
     */
    public static final String KEY_LAUNCH_CRASH_TIME = "launch_crash_time";

    /**
     * The KEY_BASE_VERSION_*, KEY_ENGINE_VERSION and KEY_VERSION_* keys name fields of the flat
     * output built by toApkRecordJson and toSoRecordJson, not record-file fields.
     */
    public static final String KEY_BASE_VERSION_CODE = "base_version_code";
    public static final String KEY_BASE_VERSION_NAME = "base_version_name";
    /**
     * Used twice with different meanings: in so record files it holds the base APK code, but
     * toSoRecordJson writes the full-fix APK code under it.
     */
    public static final String KEY_BASE_APK_VERSION_CODE = "base_apk_version_code";
    public static final String KEY_BASE_APK_VERSION_NAME = "base_apk_version_name";
    public static final String KEY_SO_VERSION_CODE = "so_version_code";
    public static final String KEY_ENGINE_VERSION = "engine_version";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VERSION_NAME = "version_name";

    /**
     * Legacy single-file names in the data root; ensureLegacyPurged deletes them and the
     * per-record folders replace them.
     */
    public static final String APK_LC_FILE_NAME = "apk_lc.info";
    public static final String APK_LC_DIR_NAME = "apk_lc";
    public static final String CUSTOM_CONFIG_FILE_NAME = "lcr_custom_config.info";
    public static final String SO_LC_FILE_NAME = "so_lc.info";
    public static final String SO_LC_DIR_NAME = "so_lc";

    // 旧版记录清理全部成功一次之后，本进程内就不再重复执行。
    public static volatile boolean legacyPurged;

    // Apk 级别的启动崩溃记录，以旧/新版本号对命名。
    public static class ApkLaunchRecord{
        /**
         * Filled from old_apk_version_code and the other snake_case keys; absent keys give 0, ""
         * or false.
         */
        public long oldApkVersionCode;
        public String oldApkVersionName;
        public long newApkVersionCode;
        public String newApkVersionName;
        /**
         * Text such as "[1200, 3000]" produced from the int array passed to
         * writeApkLaunchCrashInfo.
         */
        public String surviveTime;
        public long launchCrashTime;
        public boolean reported;
        /**
         * The whole parsed file, including keys that have no field here.
         */
        public JSONObject json;
    }

    // So 级别的启动崩溃记录，以 current_ctrl 命名。
    public static class SoLaunchRecord {
        /**
         * Field values come from the file's keys; absent ones read as 0, "" or false.
         */
        public long baseApkVersionCode;
        public String baseApkVersionName;
        public long fullFixApkVersionCode;
        public String fullFixApkVersionName;
        public long soVersionCode;
        public String soVersionName;
        public long lastSoRunningVersionCode;
        public long launchCrashTime;
        public boolean reported;
        public boolean banned;
        /**
         * toSoRecordJson reads engine_version and survive_time from this object, since no field
         * holds them.
         */
        public JSONObject json;
    }

    public static File getApkLaunchCrashDir(Context context){
        return new File(UniFixDataFiles.getUfDataDir(context), APK_LC_DIR_NAME);
    }

    public static File getApkLaunchCrashFile(Context context, long oldApkVersionCode, long newApkVersionCode){
        // One file per version pair, so a repeat crash on the same pair overwrites it: old 100 and
        // new 101 give "100_101.info".
        return new File(getApkLaunchCrashDir(context), oldApkVersionCode + "_" + newApkVersionCode + ".info");
    }

    public static File getSoLaunchCrashDir(Context context){
        return new File(UniFixDataFiles.getUfDataDir(context), SO_LC_DIR_NAME);
    }

    public static File getSoLaunchCrashFile(Context context, String currentCtrl){
        // currentCtrl is used verbatim as the file name; a null value yields "null.info" through
        // string concatenation.
        return new File(getSoLaunchCrashDir(context), currentCtrl + ".info");
    }

    // 读取所有 .info 文件为 ApkLaunchRecord 列表（按 launchCrashTime 从旧到新排序），外加顺带确保旧版单文件记录已被清理。
    public static List<ApkLaunchRecord> listApkLaunchCrashRecords(Context context){
        List<ApkLaunchRecord> list = new ArrayList<>();
        try{
            ensureLegacyPurged(context);
            File dir = getApkLaunchCrashDir(context);
            // listFiles returns null when the folder does not exist yet or cannot be read, giving
            // an empty list.
            File[] files = dir.listFiles();
            if (files == null){
                return list;
            }
            for (File file : files) {
                // Skips folders and any file not ending in ".info".
                if (file == null || !file.isFile() || !file.getName().endsWith(".info")) {
                    continue;
                }
                // Files that are empty or not valid JSON come back null and are skipped rather
                // than failing the whole scan.
                JSONObject json = readJsonQuietly(file);
                if (json == null) {
                    continue;
                }
                ApkLaunchRecord record = new ApkLaunchRecord();
                record.oldApkVersionCode = json.optLong("old_apk_version_code");
                record.oldApkVersionName = json.optString("old_apk_version_name");
                record.newApkVersionCode = json.optLong("new_apk_version_code");
                record.newApkVersionName = json.optString("new_apk_version_name");
                record.surviveTime = json.optString(KEY_SURVIVE_TIME);
                record.launchCrashTime = json.optLong(KEY_LAUNCH_CRASH_TIME);
                record.reported = json.optBoolean(KEY_REPORTED);
                record.json = json;
                list.add(record);
            }
            // Ascending by launchCrashTime; a record lacking launch_crash_time reads as 0 and
            // sorts first, and Collections.sort keeps equal times in directory order.
            Collections.sort(list, new Comparator<ApkLaunchRecord>() {
                @Override
                public int compare(ApkLaunchRecord o1, ApkLaunchRecord o2) {
                    return Long.compare(o1.launchCrashTime, o2.launchCrashTime);
                }
            });
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("getApkLaunchCrashRecords -> e: ", e, TAG);
        }
        // If an exception interrupts the loop, the records gathered so far are returned, possibly
        // unsorted.
        return list;
    }

    // 读取所有 .info 文件为 SoLaunchRecord 列表（按 launchCrashTime 从旧到新排序）。
    public static List<SoLaunchRecord> listSoLaunchCrashRecords(Context context){
        // Same scan as the APK variant over so_lc, with the same skipping, defaults and ordering.
        List<SoLaunchRecord> list = new ArrayList<>();
        try{
            ensureLegacyPurged(context);
            File dir = getSoLaunchCrashDir(context);
            File[] files = dir.listFiles();
            if (files == null){
                return list;
            }
            for (File file : files) {
                if (file == null || !file.isFile() || !file.getName().endsWith(".info")) {
                    continue;
                }
                JSONObject json = readJsonQuietly(file);
                if (json == null) {
                    continue;
                }
                SoLaunchRecord record = new SoLaunchRecord();
                record.baseApkVersionCode = json.optLong(KEY_BASE_APK_VERSION_CODE);
                record.baseApkVersionName = json.optString(KEY_BASE_APK_VERSION_NAME);
                record.fullFixApkVersionCode = json.optLong("full_fix_apk_version_code");
                record.fullFixApkVersionName = json.optString("full_fix_apk_version_name");
                record.soVersionCode = json.optLong(KEY_SO_VERSION_CODE);
                record.soVersionName = json.optString("so_version_name");
                record.lastSoRunningVersionCode = json.optLong("last_so_running_version_code");
                record.launchCrashTime = json.optLong(KEY_LAUNCH_CRASH_TIME);
                record.reported = json.optBoolean(KEY_REPORTED);
                record.banned = json.optBoolean(KEY_BANNED);
                record.json = json;
                list.add(record);
            }
            Collections.sort(list, new Comparator<SoLaunchRecord>() {
                @Override
                public int compare(SoLaunchRecord o1, SoLaunchRecord o2) {
                    return Long.compare(o1.launchCrashTime, o2.launchCrashTime);
                }
            });
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("getSoLaunchCrashRecords -> e: ", e, TAG);
        }
        return list;
    }

    // 写入一次 Apk 级别的启动崩溃记录。surviveTimes/崩溃时间戳/上报状态由内部负责补齐。
    public static void writeApkLaunchCrashInfo(Context context, int[] surviveTimes, String content){
        try{
            // content must be a JSON object string; a parse failure is caught and nothing is
            // written.
            JSONObject jsonObject = new JSONObject(content);
            long oldApkVersionCode = jsonObject.optLong("old_apk_version_code", -1L);
            long newApkVersionCode = jsonObject.optLong("new_apk_version_code", -1L);
            // A missing code reads as -1 and is rejected; old must be 0 or more and new above 0,
            // so 0/5 is written while 5/0 is skipped.
            if (oldApkVersionCode < 0L || newApkVersionCode <= 0L){
                LogUtil.w(TAG, "writeApkLaunchCrashInfo -> invalid version pair: " + oldApkVersionCode + "/" + newApkVersionCode);
                return;
            }
            ensureLegacyPurged(context);
            File recordFile = getApkLaunchCrashFile(context, oldApkVersionCode, newApkVersionCode);
            JSONObject existing = readJsonQuietly(recordFile);
            // Carries reported over from an existing file for the same pair, so rewriting a pair
            // that was already reported keeps it reported; a new pair starts false.
            jsonObject.put(KEY_REPORTED, existing != null && existing.optBoolean(KEY_REPORTED, false));
            // Arrays.toString turns {1200, 3000} into "[1200, 3000]" and a null array into "null".
            jsonObject.put(KEY_SURVIVE_TIME, Arrays.toString(surviveTimes));
            jsonObject.put(KEY_LAUNCH_CRASH_TIME, LaunchTimeUtil.getLastLaunchTime(context));
            // The file is replaced by the incoming object plus the three keys set above; other
            // keys in the old file are dropped.
            boolean writeStringRet = writeRecordFile(recordFile, jsonObject);
            LogUtil.d(TAG, "writeApkLaunchCrashInfo -> " + recordFile.getName() + " writeString: " + writeStringRet);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("writeApkLaunchCrashInfo -> e: ", e, TAG);
        }
    }

    // 将对应的 Apk 级记录标记为已上报；记录文件不存在时以传入内容写入。
    public static void writeApkLaunchCrashInfoWithReported(Context context, JSONObject jsonObject){
        // Does not run ensureLegacyPurged.
        try{
            if (jsonObject == null){
                return;
            }
            long oldApkVersionCode = jsonObject.optLong("old_apk_version_code", -1L);
            long newApkVersionCode = jsonObject.optLong("new_apk_version_code", -1L);
            // The same version-pair rule as writeApkLaunchCrashInfo, so the file chosen matches
            // the one it wrote.
            if (oldApkVersionCode < 0L || newApkVersionCode <= 0L){
                LogUtil.w(TAG, "writeApkLaunchCrashInfoWithReported -> invalid version pair, skip");
                return;
            }
            File recordFile = getApkLaunchCrashFile(context, oldApkVersionCode, newApkVersionCode);
            JSONObject existing = readJsonQuietly(recordFile);
            // With an existing file only its reported flag changes and the incoming fields are
            // ignored; without one the caller's object itself gets reported=true and is written.
            JSONObject base = existing != null ? existing : jsonObject;
            base.put(KEY_REPORTED, true);
            boolean writeStringRet = writeRecordFile(recordFile, base);
            LogUtil.d(TAG, "writeApkLaunchCrashInfoWithReported -> " + recordFile.getName() + " writeString: " + writeStringRet);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("writeApkLaunchCrashInfoWithReported -> e: ", e, TAG);
        }
    }

    // 写入一次 So 级别的启动崩溃记录。
    public static void writeSoLaunchCrashInfo(Context context, JSONObject jsonObject, int[] surviveTimes){
        try{
            if (jsonObject == null){
                return;
            }
            long baseApkVersionCode = jsonObject.optLong(KEY_BASE_APK_VERSION_CODE, -1L);
            long fullFixApkVersionCode = jsonObject.optLong("full_fix_apk_version_code", -1L);
            long soVersionCode = jsonObject.optLong(KEY_SO_VERSION_CODE, -1L);
            // Base and full-fix codes must be 0 or more and the so code above 0; a missing key
            // reads as -1 and fails.
            if (baseApkVersionCode < 0L || fullFixApkVersionCode < 0L || soVersionCode <= 0L){
                LogUtil.w(TAG, "writeSoLaunchCrashInfo -> invalid triple: " + baseApkVersionCode + "/" + fullFixApkVersionCode + "/" + soVersionCode);
                return;
            }
            ensureLegacyPurged(context);
            // getString throws when current_ctrl is absent; the exception is caught and nothing is
            // written.
            File recordFile = getSoLaunchCrashFile(context, jsonObject.getString("current_ctrl"));
            JSONObject existing = readJsonQuietly(recordFile);
            // Unlike the APK writer, every new so record starts unreported even if the previous
            // file for this current_ctrl was reported.
            jsonObject.put(KEY_REPORTED, false);
            // The ban survives rewrites: once a current_ctrl is banned, later crash records for it
            // stay banned.
            jsonObject.put(KEY_BANNED, existing != null && existing.optBoolean(KEY_BANNED, false));
            jsonObject.put(KEY_SURVIVE_TIME, Arrays.toString(surviveTimes));
            jsonObject.put(KEY_LAUNCH_CRASH_TIME, LaunchTimeUtil.getLastLaunchTime(context));
            boolean writeStringRet = writeRecordFile(recordFile, jsonObject);
            LogUtil.d(TAG, "writeSoLaunchCrashInfo -> " + recordFile.getName() + " writeString: " + writeStringRet);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("writeSoLaunchCrashInfo -> e: ", e, TAG);
        }
    }

    // 将对应的 So 级记录标记为已上报；记录文件不存在时以传入内容写入。
    public static void writeSoLaunchCrashInfoWithReported(Context context, JSONObject jsonObject){
        try{
            if (jsonObject == null){
                return;
            }
            long baseApkVersionCode = jsonObject.optLong(KEY_BASE_APK_VERSION_CODE, -1L);
            long fullFixApkVersionCode = jsonObject.optLong("full_fix_apk_version_code", -1L);
            long soVersionCode = jsonObject.optLong(KEY_SO_VERSION_CODE, -1L);
            if (baseApkVersionCode < 0L || fullFixApkVersionCode < 0L || soVersionCode <= 0L){
                LogUtil.w(TAG, "writeSoLaunchCrashInfoWithReported -> invalid triple, skip");
                return;
            }
            File recordFile = getSoLaunchCrashFile(context, jsonObject.getString("current_ctrl"));
            JSONObject existing = readJsonQuietly(recordFile);
            // Same merge rule as the APK variant: an existing file keeps its content and only
            // reported becomes true, otherwise the caller's object is mutated and written.
            JSONObject base = existing != null ? existing : jsonObject;
            base.put(KEY_REPORTED, true);
            boolean writeStringRet = writeRecordFile(recordFile, base);
            LogUtil.d(TAG, "writeSoLaunchCrashInfoWithReported -> " + recordFile.getName() + " writeString: " + writeStringRet);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("writeSoLaunchCrashInfoWithReported -> e: ", e, TAG);
        }
    }

    // 返回指定 current_ctrl 对应的 So 级启动失败记录是否被标记为拉黑。
    public static boolean isSoLaunchCrashBanned(Context context, String currentCtrl){
        // False when the file is missing, unreadable or lacks banned=true, and also when an
        // exception is caught.
        boolean ret = false;
        try{
            LogUtil.d(TAG, "hasBannedSoLaunchCrashInfo -> " + currentCtrl);
            ensureLegacyPurged(context);
            File recordFile = getSoLaunchCrashFile(context, currentCtrl);
            JSONObject json = readJsonQuietly(recordFile);
            if (json != null && json.optBoolean(KEY_BANNED, false)){
                ret = true;
            }
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("hasBannedSoLaunchCrashInfo -> e: ", e, TAG);
        }
        return ret;
    }

    // 将指定 So 级启动失败记录标记为拉黑；若记录不存在则按传入入参补全写入。
    public static void setSoLaunchCrashBanned(Context context, long baseApkVersionCode, long fullFixApkVersionCode, long soVersionCode, String currentCtrl){
        // Returns without any change when soVersionCode is 0 or below; the other two codes are not
        // checked.
        if (soVersionCode <= 0L){
            return;
        }
        try{
            ensureLegacyPurged(context);
            File recordFile = getSoLaunchCrashFile(context, currentCtrl);
            JSONObject json = readJsonQuietly(recordFile);
            // A record created here starts as reported and has no launch_crash_time, so it reads
            // as time 0 and sorts first in listSoLaunchCrashRecords.
            if (json == null){
                json = new JSONObject();
                json.put(KEY_BASE_APK_VERSION_CODE, baseApkVersionCode);
                json.put("full_fix_apk_version_code", fullFixApkVersionCode);
                json.put(KEY_SO_VERSION_CODE, soVersionCode);
                json.put("current_ctrl", currentCtrl);
                json.put(KEY_REPORTED, true);
            }
            // An existing record keeps all its fields; only banned is set.
            json.put(KEY_BANNED, true);
            boolean writeStringRet = writeRecordFile(recordFile, json);
            LogUtil.d(TAG, "setSoLaunchCrashBanned -> " + recordFile.getName() + " writeString: " + writeStringRet);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("setSoLaunchCrashBanned -> e: ", e, TAG);
        }
    }

    // 查询 Apk 级别的启动崩溃记录（取 launchCrashTime 最晚的那条），以平面 JSON 输出。
    public static JSONObject getApkLaunchCrashInfo(Context context){
        // null when no record exists; old_apk_* is renamed to base_version_* and new_apk_* to
        // version_* in the output.
        JSONObject ret = null;
        try{
            ApkLaunchRecord record = getLatestApkLaunchCrashRecord(context);
            if (record != null){
                ret = toApkRecordJson(record);
            }
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("getApkLaunchCrashInfo -> e: ", e, TAG);
        }
        return ret;
    }

    // 查询 So 级别的启动崩溃记录（取 launchCrashTime 最晚的那条），以平面 JSON 输出。
    public static JSONObject getSoLaunchCrashInfo(Context context){
        // null when no record exists; see toSoRecordJson for how keys are renamed.
        JSONObject ret = null;
        try{
            SoLaunchRecord record = getLatestSoLaunchCrashRecord(context);
            if (record != null){
                ret = toSoRecordJson(record);
            }
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("getSoLaunchCrashInfo -> e: ", e, TAG);
        }
        return ret;
    }

    // 返回 Apk 级别启动崩溃的最新一条记录（未记录时为 null）。
    public static ApkLaunchRecord getLatestApkLaunchCrashRecord(Context context){
        // Each call lists and parses every record file again.
        List<ApkLaunchRecord> all = listApkLaunchCrashRecords(context);
        if (all.isEmpty()){
            return null;
        }
        // listApkLaunchCrashRecords 已按 launchCrashTime 正序，取列表末尾即 launchCrashTime 最晚的一条
        return all.get(all.size() - 1);
    }

    // 同上，针对 So 级别。
    public static SoLaunchRecord getLatestSoLaunchCrashRecord(Context context){
        List<SoLaunchRecord> all = listSoLaunchCrashRecords(context);
        if (all.isEmpty()){
            return null;
        }
        // listSoLaunchCrashRecords 已按 launchCrashTime 正序
        return all.get(all.size() - 1);
    }

    // 读取本地自定义的启动崩溃回滚配置。文件不存在、解析失败、或字段缺失时，按默认值补齐。
    public static RollbackConfig getLaunchCrashRollbackConfig(Context context){
        // Always returns a config whose two fields are non-null.
        RollbackConfig ret = null;
        try{
            File file = new File(UniFixDataFiles.getUfDataDir(context), CUSTOM_CONFIG_FILE_NAME);
            if (file.exists()){
                String content = UniFixDataFiles.readFileString(file.getAbsolutePath());
                if (!TextUtils.isEmpty(content)){
                    JSONObject jsonObject = new JSONObject(content);
                    RollbackConfig custom = new RollbackConfig();
                    // Each field defaults on its own, so a file holding only survive_time gets 3
                    // repeated crashes plus its own time.
                    custom.maxRepeatedCrashTimes = jsonObject.optInt(KEY_MAX_REPEATED_CRASH_TIMES, 3);
                    custom.surviveTime = jsonObject.optInt(KEY_SURVIVE_TIME, 3000);
                    ret = custom;
                }
            }
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("getLaunchCrashRollbackConfig -> e: ", e, TAG);
        }
        // Covers a missing file, empty content and invalid JSON alike: all yield 3 and 3000.
        if (ret == null){
            ret = new RollbackConfig(3, 3000);
        }
        return ret;
    }

    // 写入本地自定义的启动崩溃回滚配置（字段级合并写入：只覆盖非空字段）。
    public static boolean setLaunchCrashRollbackConfig(Context context, RollbackConfig config){
        // Returns false when config is null (the field access throws and is caught) or when the
        // write fails.
        boolean ret = false;
        try{
            File file = new File(UniFixDataFiles.getUfDataDir(context), CUSTOM_CONFIG_FILE_NAME);
            String content = null;
            if (file.exists()){
                content = UniFixDataFiles.readFileString(file.getAbsolutePath());
            }
            // If the existing file holds invalid JSON this throws, so the method returns false and
            // the file is not rewritten.
            JSONObject jsonObject = TextUtils.isEmpty(content) ? new JSONObject() : new JSONObject(content);
            // A null field keeps the stored value: stored {max 5, survive 2000} with config (null,
            // 4000) becomes {max 5, survive 4000}.
            if (config.maxRepeatedCrashTimes != null){
                jsonObject.put(KEY_MAX_REPEATED_CRASH_TIMES, config.maxRepeatedCrashTimes);
            }
            if (config.surviveTime != null){
                jsonObject.put(KEY_SURVIVE_TIME, config.surviveTime);
            }
            ret = UniFixDataFiles.writeFileString(file.getAbsolutePath(), jsonObject.toString());
            LogUtil.d(TAG, "setLaunchCrashRollbackConfig -> writeString: " + ret);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("setLaunchCrashRollbackConfig -> e: ", e, TAG);
        }
        return ret;
    }

    // 清理旧版单文件记录与旧标记；全部成功后本进程内不再重复执行。
    public static void ensureLegacyPurged(Context context){
        // Double-checked locking: the unsynchronized check skips the lock once purging has
        // succeeded, and the second check stops a waiting thread from repeating finished work.
        if (legacyPurged){
            return;
        }
        synchronized (LaunchCrashInfo.class){
            if (legacyPurged){
                return;
            }
            // All three steps run on every attempt because each result is stored before they are
            // combined.
            boolean soLegacyPurged = deleteLegacySoLcFile(context);
            boolean apkLegacyPurged = deleteLegacyApkLcFile(context);
            boolean marker = purgeLegacyCrashMarker(context);
            // Any step returning false leaves the flag false, so the next caller retries all
            // three.
            legacyPurged = soLegacyPurged && apkLegacyPurged && marker;
        }
    }

    // 删除旧版 apk_lc.info 单文件。
    public static boolean deleteLegacyApkLcFile(Context context){
        try{
            // A file that is already gone counts as success; a failed delete returns false and
            // keeps the purge pending.
            File file = new File(UniFixDataFiles.getUfDataDir(context), APK_LC_FILE_NAME);
            if (!file.exists()){
                return true;
            }
            boolean deleted = file.delete();
            LogUtil.d(TAG, "purgeLegacyApkLc -> deleted legacy: " + deleted);
            return deleted;
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("purgeLegacyApkLc -> e: ", e, TAG);
            return false;
        }
    }

    // 删除旧版 so_lc.info 单文件；下一次启动崩溃会在新的 so_lc/{current_ctrl}.info 下产生.
    public static boolean deleteLegacySoLcFile(Context context){
        try{
            // Same rule as deleteLegacyApkLcFile: absent counts as success.
            File file = new File(UniFixDataFiles.getUfDataDir(context), SO_LC_FILE_NAME);
            if (!file.exists()){
                return true;
            }
            boolean deleted = file.delete();
            LogUtil.d(TAG, "purgeLegacySoLc -> deleted legacy: " + deleted);
            return deleted;
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("purgeLegacySoLc -> e: ", e, TAG);
            return false;
        }
    }

    // 从配置文件中移除旧版字段 crash_so_fix_version_code。
    public static boolean purgeLegacyCrashMarker(Context context){
        try{
            // Returns true when there is nothing to remove, including when readJsonObject yields
            // null; only a failed write or an exception gives false.
            File file = UniFixSoUtils.getOtherConfigFile(context);
            JSONObject json = FileProcessingUtils.readJsonObject(file);
            if (json != null && json.has("crash_so_fix_version_code")){
                json.remove("crash_so_fix_version_code");
                boolean writeRet = FileProcessingUtils.writeJsonObject(file, json);
                LogUtil.d(TAG, "purgeLegacyCrashMarker -> removed legacy key: " + writeRet);
                return writeRet;
            }
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("purgeLegacyCrashMarker -> e: ", e, TAG);
            return false;
        }
        return true;
    }

    // 删除目录下已上报且版本号低于当前版本号的记录文件。
    public static void purgeStaleInDir(File dir, String versionKey, int currentVersionCode){
        try{
            // A null dir or an unreadable folder means nothing to do.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null){
                return;
            }
            for (File file : files) {
                if (file == null || !file.isFile() || !file.getName().endsWith(".info")) {
                    continue;
                }
                JSONObject json = readJsonQuietly(file);
                if (json == null) {
                    continue;
                }
                // A missing key reads as -1 and is never deleted.
                long versionCode = json.optLong(versionKey, -1L);
                // With currentVersionCode 120, a reported file at 110 is deleted, an unreported
                // one at 110 is kept, and one at 120 is kept; a banned file is deleted under the
                // same test.
                if (versionCode >= 0L && versionCode < currentVersionCode && json.optBoolean(KEY_REPORTED, false)){
                    boolean deleted = file.delete();
                    LogUtil.d(TAG, "purgeStaleInDir -> " + file.getName() + " deleted: " + deleted);
                }
            }
        }catch(Throwable e){
            // Catches Throwable and only logs; an error stops the scan, leaving the remaining
            // files in place.
            LogUtil.e(TAG, "purgeStaleInDir -> e: " + e);
        }
    }

    // 按当前版本号清理 So 级与 Apk 级的过期记录文件。
    public static void purgeStaleRecordFiles(Context context){
        try{
            int currentVersionCode = UniFixInfoUtil.getVersionCode(context);
            // So records are aged by their base APK code and APK records by the code they upgraded
            // from; neither step runs ensureLegacyPurged.
            purgeStaleInDir(getSoLaunchCrashDir(context), KEY_BASE_APK_VERSION_CODE, currentVersionCode);
            purgeStaleInDir(getApkLaunchCrashDir(context), "old_apk_version_code", currentVersionCode);
        }catch(Throwable e){
            LogUtil.e(TAG, "purgeStaleRecordFiles -> e: " + e);
        }
    }

    // 写入单条记录文件，必要时创建父目录。
    public static boolean writeRecordFile(File file, JSONObject jsonObject){
        try{
            // The mkdirs result is not checked; success is judged only by writeFileString's return
            // value.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()){
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            return UniFixDataFiles.writeFileString(file.getAbsolutePath(), jsonObject.toString());
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("writeRecordFile -> e: ", e, TAG);
            return false;
        }
    }

    // 读取并解析单条记录文件，失败返回 null（不抛异常）。
    public static JSONObject readJsonQuietly(File file){
        try{
            // Callers treat null as no record, whether the file is missing, empty or not valid
            // JSON.
            if (file == null || !file.exists()){
                return null;
            }
            String content = UniFixDataFiles.readFileString(file.getAbsolutePath());
            if (TextUtils.isEmpty(content)){
                return null;
            }
            return new JSONObject(content);
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            // Parse failures are sent to ExceptionLogger even though the caller only sees null.
            ExceptionLogger.logException("readJsonQuietly -> e: ", e, TAG);
            return null;
        }
    }

    // 将单条记录映射为平面 JSON，供 getApkLaunchCrashInfo 使用。
    public static JSONObject toApkRecordJson(ApkLaunchRecord record){
        try{
            // A null record throws inside the try and yields an empty object instead of null.
            JSONObject json = new JSONObject();
            json.put(KEY_BASE_VERSION_CODE, record.oldApkVersionCode);
            json.put(KEY_BASE_VERSION_NAME, record.oldApkVersionName);
            json.put(KEY_VERSION_CODE, record.newApkVersionCode);
            json.put(KEY_VERSION_NAME, record.newApkVersionName);
            json.put(KEY_SURVIVE_TIME, record.surviveTime);
            json.put(KEY_LAUNCH_CRASH_TIME, record.launchCrashTime);
            json.put(KEY_REPORTED, record.reported);
            return json;
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            LogUtil.e(TAG, "mapApkRecord -> e: " + e);
        }
        return new JSONObject();
    }

    // 将单条记录映射为平面 JSON，供 getSoLaunchCrashInfo 使用。
    public static JSONObject toSoRecordJson(SoLaunchRecord record){
        try{
            JSONObject json = new JSONObject();
            json.put(KEY_BASE_VERSION_CODE, record.baseApkVersionCode);
            json.put(KEY_BASE_VERSION_NAME, record.baseApkVersionName);
            // Remapped: the base APK code goes out as base_version_code and the full-fix APK code
            // as base_apk_version_code.
            json.put(KEY_BASE_APK_VERSION_CODE, record.fullFixApkVersionCode);
            json.put(KEY_BASE_APK_VERSION_NAME, record.fullFixApkVersionName);
            json.put(KEY_SO_VERSION_CODE, record.soVersionCode);
            // Read from the raw JSON; a null record.json throws and the method returns an empty
            // object.
            json.put(KEY_ENGINE_VERSION, record.json.optString(KEY_ENGINE_VERSION));
            json.put(KEY_SURVIVE_TIME, record.json.optString(KEY_SURVIVE_TIME));
            json.put(KEY_LAUNCH_CRASH_TIME, record.launchCrashTime);
            json.put(KEY_REPORTED, record.reported);
            json.put(KEY_BANNED, record.banned);
            return json;
        }catch(Exception e){
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            LogUtil.e(TAG, "mapSoRecord -> e: " + e);
        }
        return new JSONObject();
    }

    // 自定义的启动崩溃回滚配置。
    public static class RollbackConfig{
        /**
         * Integer rather than int so that null can mean "leave the stored value" in
         * setLaunchCrashRollbackConfig.
         */
        public Integer maxRepeatedCrashTimes;
        public Integer surviveTime;

        /**
         * Leaves both fields null, which makes a config that changes nothing when written.
         */
        public RollbackConfig(){
        }

        public RollbackConfig(Integer maxRepeatedCrashTimes, Integer surviveTime){
            this.maxRepeatedCrashTimes = maxRepeatedCrashTimes;
            this.surviveTime = surviveTime;
        }
    }
}
