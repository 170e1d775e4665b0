/*
 * Reads and writes strings in one private preferences file through the context that ContextRef
 * holds; without a context, reads give the default and writes do nothing.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The downloader's SharedPreferences ("orbit3"): the cached remote configs and their etags.
 */
public class SpUtil {
    private static final String NAME = "orbit3";

    private static SharedPreferences sp() {
        Context context = ContextRef.getInstance(null).get();
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences sp = sp();
        return sp == null ? defaultValue : sp.getString(key, defaultValue);
    }

    /** Stores key, value, key, value, ... in one commit. */
    public static void append(String... keyValuePairs) {
        SharedPreferences sp = sp();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // An odd count drops the last key: (a, 1, b) stores only a.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            editor.putString(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        // commit writes synchronously, so the caller waits for the disk write; its result is not
        // checked.
        editor.commit();
    }
}
