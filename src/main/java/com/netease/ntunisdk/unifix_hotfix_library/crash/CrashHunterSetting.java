/*
 * Binds one key and value per call on the crash reporter's shared instance, all through
 * reflection. Any failure, including the reporter class being absent, is logged at info level and
 * swallowed, so the call never throws.
 */
package com.netease.ntunisdk.unifix_hotfix_library.crash;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

/**
 * Hands the hotfix and so fix versions to the crash reporter, which is looked up by name, so the
 * library runs without it.
 */
public class CrashHunterSetting {
    public static final String TAG = "CrashHunterSetting";
    public static final String CRASH_HUNTER_KIT = "com.netease.androidcrashhandler.NTCrashHunterKit";

    public static void setOnCrashHunter(String key, String value) {
        try {
            Class<?> kitClass = Class.forName(CRASH_HUNTER_KIT);
            Object kit = kitClass.getMethod("sharedKit").invoke(null);
            kitClass.getMethod("safelyBindCondition", String.class, String.class).invoke(kit, key, value);
            LogUtil.i(TAG, "setOnCrashHunter " + key + " = " + value);
        } catch (Throwable t) {
            LogUtil.i(TAG, "setOnCrashHunter " + key + " not bound: " + t);
        }
    }
}
