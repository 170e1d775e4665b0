/*
 * Static slots for the state of the so update, holding their defaults (false, 0, null) until
 * written; nothing in this class reads or writes them.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

/**
 * What the so fix changed at this launch. UniFixLoader writes the fields by reflection (setBoolean
 * and setInt on the primitives); the update plug-in reads them the same way.
 */
public class SoUpdateFlag {
    public static boolean soUpdateFlag;
    public static int soVersionCodeOld;
    public static int soVersionCode;
    public static String newSoPath;
    public static String unityProjectRunningVer;
}
