/*
 * Gives the private uf_data directory, the path of the installed base APK, the hex md5 of a
 * string, and whole-file UTF-8 reads and writes. Errors are logged and turned into fallback values
 * ("" or false) instead of being thrown, so callers must read those as failure.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.netease.ntunisdk.unifix_hotfix_library.ExceptionLogger;

public class UniFixDataFiles {

    public static final String LOG_TAG = "UniFixDataInfo";
    public static final String BASE_APK_PATH_KEY = "base_apk_path";
    /**
     * Set on the first successful lookup and reused after that; a failed lookup leaves it null, so
     * the next call tries again.
     */
    public static String cachedBaseApkPath;

    public static String getBaseApkPath(Context context) {
        try {
            if (cachedBaseApkPath == null) {
                Context realContext = context instanceof Application ? context : context.getApplicationContext();
                if (realContext == null) {
                    realContext = context;
                }
                android.content.pm.ApplicationInfo applicationInfo = realContext.getPackageManager().getApplicationInfo(realContext.getPackageName(), 0);
                cachedBaseApkPath = applicationInfo.sourceDir;
            }
            return cachedBaseApkPath;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "getBaseApkPath -> e: " + e);
        }
        // Reached only after an exception, so "" means failure while the cache stays unset.
        return "";
    }

    public static File getUfDataDir(Context context) {
        // getDir creates the directory if it does not exist, so callers get a usable directory on
        // first run.
        return context.getDir("uf_data", Context.MODE_PRIVATE);
    }

    public static String md5String(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes without a charset uses the platform default, unlike the UTF-8 in
            // SoHashUtil.md5Hex; for ASCII text both give the same digest.
            digest.update(str.getBytes());
            return bytesToHex(digest.digest());
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("md5Str -> e: ", e, LOG_TAG);
        }
        return "";
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps the byte unsigned, and single digits get a leading zero, e.g. 0x0a
            // gives 0a rather than a.
            String hexString = Integer.toHexString(b & 0xFF);
            if (hexString.length() == 1) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString();
    }

    public static String readFileString(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        // A missing or unreadable file is logged and yields "", the same as an empty file.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            // Bytes are decoded once so multi-byte characters are not split between reads.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len;
            while ((len = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("readString -> e: ", e, LOG_TAG);
        }
        return "";
    }

    public static boolean writeFileString(String filePath, String content) {
        // Empty or null content returns false without opening the file, so any existing file is
        // left as it was; otherwise FileOutputStream replaces the file's contents.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try (OutputStream outputStream = new FileOutputStream(filePath)) {
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            return true;
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("writeString -> e: ", e, LOG_TAG);
        }
        return false;
    }

}
