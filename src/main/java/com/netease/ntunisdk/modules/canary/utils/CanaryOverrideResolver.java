/*
 * Reads a debug override file from the app's external files directory and turns its JSON into an
 * environment name and a debug flag. resolve checks the context, the directory and the file in
 * turn, reads the bytes through readFileAsText, and passes the text to parseJson, which uses
 * readDebug for the flag. Every failure along the way ends in Result.defaults(): a missing file, a
 * read error, empty content or bad JSON. So callers always receive a non-null Result.
 */
package com.netease.ntunisdk.modules.canary.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 调试覆盖文件解析器：
 * - 文件名：UNISDK_CANARY_CONTROL（无扩展名）
 * - 路径：getExternalFilesDir(null) / UNISDK_CANARY_CONTROL
 * - 格式：单行 JSON
 * {"debug":true,"env":"test"}
 *
 * 解析结果：
 * - `env`：字符串；未提供或解析失败时为空字符串
 * - `isDebug`：布尔值；缺省为 false
 */
public class CanaryOverrideResolver {

    private static final String TAG = "CanaryOverrideResolver";
    private static final String FILE_NAME = "UNISDK_CANARY_CONTROL";
    private static final String KEY_ENV = "env";
    private static final String KEY_DEBUG = "debug";

    /**
     * 解析后的覆盖配置。
     */
    public static class Result {

        /** 环境名称 */
        public final String envName;

        /** 是否为调试模式 */
        public final boolean isDebug;

        public Result(String envName, boolean isDebug) {
            // A null env is stored as an empty string, so envName can be compared without a null
            // check.
            this.envName = envName != null ? envName : "";
            this.isDebug = isDebug;
        }

        public static Result defaults() {
            return new Result("", false);
        }
    }

    /**
     * 从外置存储 files 目录读取覆盖文件并解析。
     *
     * @param context Android 上下文
     * @return 覆盖解析结果；失败/不存在时返回默认值
     */
    public static Result resolve(Context context) {
        if (context == null) {
            LogHelper.d(TAG, "context is null, use defaults");
            return Result.defaults();
        }

        // Null here means the shared storage is not currently available, so there is no place to
        // look for the file.
        File external = context.getExternalFilesDir(null);
        if (external == null) {
            LogHelper.d(TAG, "getExternalFilesDir(null) returned null, use defaults");
            return Result.defaults();
        }

        File file = new File(external, FILE_NAME);
        // A directory carrying the override name is rejected the same way as a missing file.
        if (!file.exists() || !file.isFile()) {
            LogHelper.d(TAG, "override file not found: " + file.getAbsolutePath());
            return Result.defaults();
        }

        String content = readFileAsText(file);
        if (TextUtils.isEmpty(content)) {
            LogHelper.d(TAG, "override file is empty");
            return Result.defaults();
        }

        return parseJson(content);
    }

    private static String readFileAsText(File file) {
        InputStream inputStream = null;
        try {
            // Reads the whole file in 1 KB chunks and returns null on any exception; resolve
            // treats that null like an empty file.
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // Decoding once, after all bytes are gathered, keeps a multi-byte UTF-8 character from
            // being split across buffer boundaries.
            return new String(os.toByteArray(), StandardCharsets.UTF_8);

        } catch (Exception e) {
            LogHelper.d(TAG, "read override file failed: " + e.getMessage());
            return null;

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LogHelper.d(TAG, "Failed to close input stream: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Package-private so a string can be parsed directly. For example, {"debug":"1","env":"test"}
     * gives envName test and isDebug true. Input such as [1] or plain text throws in the
     * JSONObject constructor and gives the defaults.
     */
    static Result parseJson(String jsonText) {
        if (TextUtils.isEmpty(jsonText)) {
            return Result.defaults();
        }

        try {
            JSONObject json = new JSONObject(jsonText);
            // A missing env key returns the empty fallback; a non-string value such as a number
            // comes back as its text form.
            String env = json.optString(KEY_ENV, "");
            boolean debug = readDebug(json);
            LogHelper.d(TAG, "override resolved: env=" + env + ", debug=" + debug);
            return new Result(env, debug);

        } catch (Exception e) {
            LogHelper.d(TAG, "json parse failed: " + e.getMessage());
            return Result.defaults();
        }
    }

    private static boolean readDebug(JSONObject json) {
        // optBoolean accepts a boolean true or the string "true" in any case. The second check
        // adds "1": both the string "1" and the number 1 reach it, since optString turns the
        // number into "1".
        boolean debug = json.optBoolean(KEY_DEBUG, false);
        if (debug) {
            return true;
        }
        String str = json.optString(KEY_DEBUG, "");
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }
}
