/*
 * Four static values that describe the patch of this launch; they keep their defaults (null, 0,
 * false) until they are written.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

/**
 * The patch that loaded at this launch, for the protection shell. UniFixLoader sets the fields by
 * reflection without setAccessible, so they stay public and non-final.
 */
public class UniFixToShellImpl {
    public static String uniFixApkPath;
    public static long uniFixVersionCode;
    public static String uniFixVersionName;
    public static boolean hasHotFix;
}
