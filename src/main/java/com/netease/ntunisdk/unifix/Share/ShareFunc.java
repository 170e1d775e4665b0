/*
 * Keeps one process-wide table of string properties in a static Hashtable. The int and long
 * setters store numbers as decimal text and the getters parse them back. Storing null removes a
 * key, and reset() empties the table.
 */
package com.netease.ntunisdk.unifix.Share;

import android.text.TextUtils;

import com.netease.ntunisdk.unifix.util.UniFixLog;

import java.util.Hashtable;

/** APK热修复基础接口和状态数据 */
public class ShareFunc {
    private static final String TAG = "ShareFunc";

    /**
     * Hashtable rejects null keys and values. reset() empties it, so a later init starts afresh.
     */
    private static Hashtable<String, String> propDict = new Hashtable<String, String>();

    /**
     * A missing key, or text that is not an int, returns defaultValue. For example, after
     * setPropLong(k, 3000000000L), getPropInt(k, 0) returns 0, since the value exceeds int range.
     */
    public static int getPropInt(final String key, final int defaultValue) {
        String str = getPropStr(key);
        if (str == null) {
            return defaultValue;
        }
        int val = defaultValue;
        try {
            val = Integer.parseInt(str);
        } catch (Exception e) {
            // not a number, keep the default
        }
        return val;
    }

    /**
     * A missing key, or text that is not a long, returns defaultValue.
     */
    public static long getPropLong(final String key, final long defaultValue) {
        String str = getPropStr(key);
        if (str == null) {
            return defaultValue;
        }
        long val = defaultValue;
        try {
            val = Long.parseLong(str);
        } catch (Exception e){
            // not a number, keep the default
        }
        return val;
    }

    /**
     * Returns null for an absent key. A null key makes Hashtable.containsKey throw
     * NullPointerException.
     */
    public static String getPropStr(final String key) {
        if (propDict != null && propDict.containsKey(key)) {
            return propDict.get(key);
        } else {
            return null;
        }
    }

    /**
     * Clears the entries but keeps the same table object.
     */
    public static void reset() {
        if (propDict != null) {
            propDict.clear();
        }
    }

    /**
     * Stores decimal text, so getPropStr(key) then returns, for example, "42".
     */
    public static void setPropInt(final String key, final int val) {
        setPropStr(key, Integer.toString(val));
    }

    public static void setPropLong(final String key, final long val) {
        setPropStr(key, Long.toString(val));
    }

    public static void setPropStr(final String key, final String val) {
        if (propDict == null) {
            UniFixLog.error(TAG, "null propDict");
            return;
        }
        // Hashtable.put rejects null values, so null is turned into a removal, after which
        // getPropStr returns null.
        if (val == null) {
            propDict.remove(key);
        } else {
            propDict.put(key, val);
        }
    }

    /**
     * Unlike the one-argument form, a stored empty string also yields defaultValue.
     */
    public static String getPropStr(final String key, final String defaultValue) {
        String str = getPropStr(key);
        return TextUtils.isEmpty(str) ? defaultValue : str;
    }
}
