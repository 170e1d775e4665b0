/* Stand-in for the plug-in host framework (not part of this project): logging and device helpers. */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class UniSdkUtils {
    public static boolean isDebug = true;

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Apps cannot read the real MAC address since Android 6; the platform answers this constant. */
    public static String getMacAddress(Context context) {
        return "02:00:00:00:00:00";
    }

    public static String getDeviceUDID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isEmulator(Context context) {
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return fp.startsWith("generic") || fp.contains("emulator") || fp.contains("robolectric")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
    }
}
