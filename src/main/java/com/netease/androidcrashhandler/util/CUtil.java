/*
 * Static helpers that the rest of the crash hunter uses for all its file work: text to and from
 * files, copying a file and naming report folders, plus a few reads of the app and the build.
 * Errors are logged and turned into false, "" or nothing, so none of these throws into a crash
 * handler.
 */
package com.netease.androidcrashhandler.util;

import android.content.Context;
import android.os.Build;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.init.InitProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** File and device helpers of the crash hunter. */
public class CUtil {
    private static final String TAG = "CUtil";

    /** The folder of the app's native libraries, or "" before the kit is initialised. */
    public static String getOriginalSoPath() {
        Context context = NTCrashHunterKit.sharedKit().getContext();
        // Returns "" rather than null, both before init and when the app has no native library
        // folder.
        return context == null || context.getApplicationInfo().nativeLibraryDir == null
                ? "" : context.getApplicationInfo().nativeLibraryDir;
    }

    /** True when the app runs in the Android compatibility layer of HarmonyOS (its build says JoyRun). */
    public static boolean isHarmonyOSJoyRun() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase(Locale.US);
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US);
        // Either field is enough; a null field counts as not containing it.
        return display.contains("joyrun") || fingerprint.contains("joyrun");
    }

    public static boolean copyFile(String from, String to) {
        File src = new File(from);
        // A missing or non-regular source gives false without touching the destination.
        if (!src.isFile()) {
            LogUtils.w(TAG, "copyFile: no " + from);
            return false;
        }
        // The destination is replaced, not appended to.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "copyFile " + from + " -> " + to + ": " + e);
            return false;
        }
    }

    /** Copies the kit's params and bound conditions (crashhunter.param) into a report folder. */
    public static void copyParamFile(String dir) {
        // Needs init; the param file exists only after saveParams has run, and otherwise copyFile
        // logs and returns false.
        copyFile(InitProxy.sUploadFilePath + "/" + InitProxy.PARAM_FILE, dir + "/" + InitProxy.PARAM_FILE);
    }

    /** A new folder name: the prefix and the time in ms. */
    public static String createDirName(String prefix) {
        // Example: the prefix JAVA_CRASH_ at 1000 ms gives JAVA_CRASH_1000.
        return prefix + System.currentTimeMillis();
    }

    /** The file's text, or "" when it cannot be read. */
    public static String file2Str(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.e(TAG, "file2Str " + path + ": " + e);
            // An empty file and an unreadable one both give "", so callers cannot tell them apart.
            return "";
        }
    }

    /** Writes the text to dir/name: it replaces the content when overwrite, else it is appended. */
    public static void str2File(String str, String dir, String name, boolean overwrite) {
        File folder = new File(dir);
        if (!folder.exists()) {
            // Creates missing parent folders, so callers may name a folder that does not exist
            // yet.
            folder.mkdirs();
        }
        // FileOutputStream's append flag is the inverse of overwrite: true replaces the file,
        // false adds to its end.
        try (OutputStream out = new FileOutputStream(new File(folder, name), !overwrite)) {
            out.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtils.e(TAG, "str2File " + dir + "/" + name + ": " + e);
        }
    }
}
