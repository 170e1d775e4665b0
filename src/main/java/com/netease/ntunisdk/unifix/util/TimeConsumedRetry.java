/*
 * Keeps time-consumed reports on disk until they are delivered, keyed by a caller-chosen fileKey.
 * The caller runs prepare before sending and passes the returned File to markDone once the send
 * succeeds. Any file still on disk is picked up by retryAll on a later run. Because the file name
 * depends only on fileKey, one key maps to at most one pending file. Files that are empty, not
 * valid JSON with url and body, or rejected by the send follow the rules in retryAll.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 耗时上报失败重试（MD5 + 文件存储）。
 * <p>
 * {@link #prepare} 将 {@code url + body} 序列化为 JSON 文件落盘，{@link #markDone} 删除已完成的上报文件；
 * {@link #retryAll} 通过 {@link HttpUtils#sendPostData} 重放目录下残留的文件，发送成功后清理，失败则保留。
 * 存储目录：{@code UniFixDataFiles.getUfDataDir(context)/time_consumed_report/}。
 */
public final class TimeConsumedRetry {

    public static final String TAG = "TimeConsumedReportRetry";

    /** 子目录名 */
    public static final String DIR_NAME = "time_consumed_report";

    /** MD5(fileKey)+.json */
    public static String fileNameFor(String fileKey) {
        // When MD5 is available the name is 32 lowercase hex characters plus ".json". The same
        // fileKey always maps to the same name, so a second prepare with that key replaces the
        // first file.
        return md5(fileKey) + ".json";
    }

    public static File getDir(Context context) {
        try {
            File baseDir = UniFixDataFiles.getUfDataDir(context);
            if (baseDir == null) return null;
            File dir = new File(baseDir, "time_consumed_report");
            // If mkdirs fails but the directory exists anyway, it is still returned. Null is
            // returned only when the directory is really absent.
            if (!dir.exists() && !dir.mkdirs()) {
                if (!dir.exists()) return null;
            }
            return dir;
        } catch (Exception e) {
            UniFixLog.warn(TAG, "getDir fail: " + e.getMessage());
            return null;
        }
    }

    /** 删除已完成上报的文件 */
    public static void markDone(File file) {
        if (file == null) return;
        try {
            // A file that is already gone counts as done and is only logged at debug level.
            if (file.exists() && !file.delete()) {
                UniFixLog.warn(TAG, "markDone delete fail: " + file.getName());
            } else UniFixLog.debug(TAG, "markDone -> " + file.getName());
        } catch (Exception e) {
            UniFixLog.warn(TAG, "markDone fail: " + e.getMessage());
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte temp : digest) {
                int toInt = temp & 0xFF;
                String hexString = Integer.toHexString(toInt);
                // Integer.toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to
                // "0a". Each byte therefore adds exactly two characters.
                if (hexString.length() == 1) hex.append('0');
                hex.append(hexString);
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 is not available, the name falls back to the hex of String.hashCode. That is
            // up to 8 characters, unpadded, and still the same for the same text.
            return Integer.toHexString(text.hashCode());
        }
    }

    /** 将上报 URL 与 body 序列化为 JSON 并落盘，返回待清理的文件句柄 */
    public static File prepare(Context context, String url, String body, String fileKey) {
        try {
            // If any argument is missing, nothing is saved and null is returned, so the caller has
            // no file to pass to markDone.
            if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(body) || TextUtils.isEmpty(fileKey)) {
                return null;
            }
            File dir = getDir(context);
            if (dir == null) return null;
            File file = new File(dir, fileNameFor(fileKey));
            JSONObject json = new JSONObject();
            json.put("url", url);
            json.put("body", body);
            // The write uses append=false, so preparing the same fileKey again leaves one file
            // holding the latest url and body.
            writeFile(file, json.toString());
            UniFixLog.debug(TAG, "prepare -> " + file.getName());
            return file;
        } catch (Exception e) {
            UniFixLog.warn(TAG, "prepare fail: " + e.getMessage());
            return null;
        }
    }

    public static String readFile(File file) throws IOException {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // At most file.length() bytes are read, cast to int. A read that returns 0 or -1 stops
            // the loop, and only the bytes read so far are decoded.
            int size = (int) file.length();
            byte[] temp = new byte[size];
            int pos = 0;
            while (pos < size) {
                int read = input.read(temp, pos, size - pos);
                if (read <= 0) break;
                pos += read;
            }
            return new String(temp, 0, pos, "UTF-8");
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException e) { /* ignore */ }
            }
        }
    }

    /** 重试所有未成功的落盘上报 */
    public static void retryAll(Context context) {
        if (context == null) return;
        try {
            File dir = getDir(context);
            if (dir == null || !dir.exists()) return;
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return;
            UniFixLog.info(TAG, "retryAll size: " + files.length);
            for (File file : files) {
                try {
                    String content = readFile(file);
                    if (TextUtils.isEmpty(content)) {
                        UniFixLog.debug(TAG, "retryAll empty file: " + file.getName());
                        markDone(file);
                        continue;
                    }
                    JSONObject json = new JSONObject(content);
                    String url = json.optString("url");
                    String body = json.optString("body");
                    // optString returns "" for a missing key, so a file without url or body is
                    // treated as invalid and deleted without being sent.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(body)) {
                        UniFixLog.debug(TAG, "retryAll invalid file: " + file.getName());
                        markDone(file);
                        continue;
                    }
                    String result = HttpUtils.sendPostData(url, body, null);
                    // Any non-empty reply other than "-1" counts as success; the reply body is not
                    // inspected. A failed send keeps the file for the next retryAll.
                    if (!TextUtils.isEmpty(result) && !"-1".equals(result)) {
                        markDone(file);
                    } else {
                        UniFixLog.warn(TAG, "retryAll send fail, keep: " + file.getName());
                    }
                } catch (Exception e) {
                    // A read error or malformed JSON is logged and the file is kept, so it is
                    // tried again on every run.
                    UniFixLog.warn(TAG, "retryAll per-file fail: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            UniFixLog.warn(TAG, "retryAll fail: " + e.getMessage());
        }
    }

    public static void writeFile(File file, String content) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, false);
            output.write(content.getBytes("UTF-8"));
            output.flush();
        } finally {
            if (output != null) {
                try { output.close(); } catch (IOException e) { /* ignore */ }
            }
        }
    }
}
