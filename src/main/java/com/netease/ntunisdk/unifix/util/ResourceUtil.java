/*
 * Resolves resource names to ids at run time through Resources.getIdentifier.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

/**
 * Looks resources up by name, so that the update screens and dialogs need no compiled R class.
 */
public class ResourceUtil {
    public static final String TAG = "ResourceUtil";

    /**
     * The text of the string resource {@code name}, or "" when there is none. {@code where}: 1 the
     * app's own resources (every caller), otherwise the platform's.
     */
    public static String getStringSafe(Context context, String name, int where) {
        try {
            if (context == null) {
                return "";
            }
            // Only where == 1 searches the app's package. Any other value, 0 included, searches
            // the "android" package.
            String pkg = where == 1 ? context.getPackageName() : "android";
            int id = context.getResources().getIdentifier(name, "string", pkg);
            // getIdentifier returns 0 for an unknown name, and that is mapped to "".
            return id == 0 ? "" : context.getString(id);
        } catch (Throwable t) {
            UniFixLog.error(TAG, "getStringSafe " + name + " -> " + t);
            return "";
        }
    }

    /** The id of the app's resource {@code name} of {@code type} ("id", "layout", ...), 0 when absent. */
    public static int getResIdentifier(Context context, String name, String type) {
        if (context == null) {
            return 0;
        }
        // Unlike getStringSafe this has no catch, so an exception from getResources reaches the
        // caller.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
