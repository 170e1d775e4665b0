/*
 * Keeps two JSON records in the app-private uf_ver directory. apk_ver.info holds APK patch hashes
 * keyed by version code plus an ignore_ver entry, and its methods read the whole file, change one
 * key and write it back. so_ver.info holds an IgnoreRule and is accessed through AtomicFile:
 * readSoInfo loads the raw record, loadSoRecord converts it and rewrites a differing stored form,
 * and writeSoRecord commits, syncs and reads back to confirm. The synchronized so methods share
 * the class lock, so their sequences do not interleave.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.util.AtomicFile;

import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfoStore {

    public static final String VERSION_DIR = "uf_ver";

    public static final String APK_VER_FILE = "apk_ver.info";

    public static final String SO_VER_FILE = "so_ver.info";

    public static final String LOG_TAG = "UniFixVerInfo";

    /**
     * A missing key yields the empty string from optString; null comes only from a null context.
     */
    public static String getApkHash(Context context, int patchApkVersionCode) {
        if (context == null) {
            return null;
        }
        File file = getApkVerFile(context);
        JSONObject jsonObject = readJsonFile(file);
        return jsonObject.optString(String.valueOf(patchApkVersionCode));
    }

    public static int getApkIgnoreVersion(Context context) {
        if (context == null) {
            return 0;
        }
        File file = getApkVerFile(context);
        JSONObject jsonObject = readJsonFile(file);
        return jsonObject.optInt("ignore_ver");
    }

    public static File getApkVerFile(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getDir(VERSION_DIR, Context.MODE_PRIVATE);
        return new File(dir, APK_VER_FILE);
    }

    /**
     * Never returns null: content FileProcessingUtils cannot read becomes an empty object, so
     * getters fall back to defaults and writers rebuild the file.
     */
    public static JSONObject readJsonFile(File file) {
        JSONObject jsonObject = FileProcessingUtils.readJsonObject(file);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Reading may also rewrite the file through loadSoRecord; any error gives 0.
     */
    public static synchronized int getSoIgnoreVersion(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            return loadSoRecord(context, readSoInfo(context)).ignoreVersion;
        } catch (Exception e) {
            UniFixLog.error(LOG_TAG, "getSoIgnoreVersion -> e: " + e.getMessage());
            return 0;
        }
    }

    public static File getSoVerFile(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getDir(VERSION_DIR, Context.MODE_PRIVATE);
        return new File(dir, SO_VER_FILE);
    }

    public static File getVersionDir(Context context) {
        return context.getDir(VERSION_DIR, Context.MODE_PRIVATE);
    }

    /**
     * Converts a record read from the file to the current canonical form and
     * rewrites the file if its content differs.
     */
    public static IgnoreRule loadSoRecord(Context context, SoVerInfoRecord rawRecord) throws Exception {
        // Rewrites only a record that came from a file and whose JSON text differs from the rule's
        // canonical JSON, so a missing file is never created here. A failed rewrite is logged and
        // the converted rule is still returned.
        IgnoreRule rule = IgnoreRule.fromJson(rawRecord.json);
        if (rawRecord.fromFile
                && !rawRecord.json.toString().equals(rule.toJson().toString())
                && !writeSoRecord(context, rule)) {
            UniFixLog.error(LOG_TAG, "failed to migrate so_ver.info; judge by in-memory record");
        }
        return rule;
    }

    /**
     * Reads so_ver.info. A missing file yields an empty record; unparsable
     * content yields an empty record marked as repaired.
     */
    public static SoVerInfoRecord readSoInfo(Context context) throws Exception {
        // A FileNotFoundException while the file still exists is rethrown; only an absent file
        // gives an empty, not-from-file record. Invalid JSON gives an empty record marked both
        // fromFile and repaired.
        AtomicFile file = new AtomicFile(getSoVerFile(context));
        byte[] bytes;
        try {
            bytes = file.readFully();
        } catch (FileNotFoundException e) {
            if (getSoVerFile(context).exists()) {
                throw e;
            }
            return new SoVerInfoRecord(new JSONObject(), false, false);
        }
        try {
            return new SoVerInfoRecord(new JSONObject(new String(bytes, StandardCharsets.UTF_8)),
                    true, false);
        } catch (JSONException e) {
            UniFixLog.error(LOG_TAG, "so_ver.info unreadable (" + bytes.length
                    + " bytes), repair as empty record: " + e.getMessage());
            return new SoVerInfoRecord(new JSONObject(), true, true);
        }
    }

    /**
     * fromFile tells loadSoRecord whether a rewrite is allowed; repaired tells
     * shouldIgnoreSoVersion the content could not be parsed.
     */
    public static final class SoVerInfoRecord {
        public final JSONObject json;
        public final boolean fromFile;
        public final boolean repaired;

        public SoVerInfoRecord(JSONObject json, boolean fromFile, boolean repaired) {
            this.json = json;
            this.fromFile = fromFile;
            this.repaired = repaired;
        }
    }

    /**
     * Read-modify-write that keeps the other keys, such as stored hashes.
     */
    public static boolean setApkIgnoreVersion(Context context, int patchApkVersionCode) {
        if (context == null) {
            return false;
        }
        try {
            File file = getApkVerFile(context);
            JSONObject jsonObject = readJsonFile(file);
            jsonObject.put("ignore_ver", patchApkVersionCode);
            return FileProcessingUtils.writeJsonObject(file, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("setApkIgnoreVersion -> e: "), LOG_TAG);
        }
        return false;
    }

    public static synchronized boolean setSoIgnoreVersion(Context context, int patchSoVersionCode) {
        if (context == null) {
            return false;
        }
        try {
            // Zero or negative versions store an empty rule (version 0, no tag).
            if (patchSoVersionCode <= 0) {
                return writeSoRecord(context, new IgnoreRule(0, null));
            }

            // The content tag is taken only from a so config that matches
            // this version and carries content tag version 2.
            JSONObject config = UniFixSoUtils.getUniFixSoConfigContent(context);
            String contentTag = null;
            // The tag is used only when the so config's version equals the requested one, its tag
            // version is 2 and the tag is a String; otherwise null is passed.
            if (config != null
                    && config.optInt("so_version_code", 0) == patchSoVersionCode
                    && config.optInt("so_content_tag_version", 0) == 2) {
                Object value = config.opt("so_content_tag");
                if (value instanceof String) {
                    contentTag = (String) value;
                }
            }
            IgnoreRule rule = new IgnoreRule(patchSoVersionCode, contentTag);
            // The rule is written even when its version comes out as 0; the log marks that as a
            // cleared record.
            if (rule.ignoreVersion == 0) {
                UniFixLog.info(LOG_TAG, "setSoIgnoreVersion: no usable content tag for so v"
                        + patchSoVersionCode + ", record cleared");
            }
            return writeSoRecord(context, rule);
        } catch (Exception e) {
            UniFixLog.error(LOG_TAG, "setSoIgnoreVersion -> e: " + e.getMessage());
            return false;
        }
    }

    public static synchronized boolean shouldIgnoreSoVersion(Context context, int patchSoVersionCode,
            String currentContentTag) {
        // Non-positive versions are never blocked; a null context, any exception or an unparsable
        // file all return true.
        if (patchSoVersionCode <= 0) {
            return false;
        }
        if (context == null) {
            return true;
        }
        try {
            SoVerInfoRecord rawRecord = readSoInfo(context);
            IgnoreRule rule = loadSoRecord(context, rawRecord);
            if (rawRecord.repaired) {
                UniFixLog.error(LOG_TAG, "so_ver.info damaged, block so v"
                        + patchSoVersionCode + " once until repaired");
                return true;
            }
            // A stored rule for another version does not apply and leaves the file untouched.
            if (rule.ignoreVersion != patchSoVersionCode) {
                return false;
            }
            // A non-null match blocks. Otherwise the rule is cleared, so later calls see version 0
            // and do not block, and true is returned only if that clearing write fails.
            IgnoreRule.MatchResult match = rule.match(patchSoVersionCode, currentContentTag);
            if (match != null) {
                UniFixLog.info(LOG_TAG, "block so v" + patchSoVersionCode + ", " + match.description);
                return true;
            }
            // Not matched: clear the stored rule; block only if clearing fails.
            return !writeSoRecord(context, new IgnoreRule(0, null));
        } catch (Exception e) {
            UniFixLog.error(LOG_TAG, "shouldIgnoreSoVersion -> e: " + e.getMessage());
            return true;
        }
    }

    /**
     * Stores the hash under the decimal version code, e.g. version 120 under key "120", keeping
     * the rest of the file.
     */
    public static boolean updateApkHash(Context context, int patchApkVersionCode, String patchApkHash) {
        if (context == null) {
            return false;
        }
        try {
            File file = getApkVerFile(context);
            JSONObject jsonObject = readJsonFile(file);
            jsonObject.put(String.valueOf(patchApkVersionCode), patchApkHash);
            return FileProcessingUtils.writeJsonObject(file, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("updateApkHash -> e: "), LOG_TAG);
        }
        return false;
    }

    public static boolean writeSoRecord(Context context, IgnoreRule rule) throws Exception {
        // Order is write, fsync, finishWrite, then read back and compare bytes; true only when the
        // file now holds exactly the requested JSON.
        byte[] bytes = rule.toJson().toString().getBytes(StandardCharsets.UTF_8);
        AtomicFile file = new AtomicFile(getSoVerFile(context));
        FileOutputStream outputStream = null;
        try {
            outputStream = file.startWrite();
            outputStream.write(bytes);
            outputStream.getFD().sync();
            file.finishWrite(outputStream);
            // the write is committed; a failure while reading back must not roll it back
            outputStream = null;
            boolean matches = Arrays.equals(bytes, file.readFully());
            if (!matches) {
                UniFixLog.error(LOG_TAG,
                        "so_ver.info atomic commit did not persist requested record");
            }
            return matches;
        } catch (Exception e) {
            // Only an uncommitted write is rolled back with failWrite. All exceptions are caught
            // here, so callers get false rather than a throw.
            if (outputStream != null) {
                file.failWrite(outputStream);
            }
            ExceptionLogger.logException(e, new StringBuilder("writeSoRecord -> e: "), LOG_TAG);
            return false;
        }
    }
}
