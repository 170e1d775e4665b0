/*
 * Holds one process-wide map from resource entry name to replacement text, which PluginResources
 * and TextResources both read.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The dynamic texts of the process, by resource entry name. Dynamic text is on for a plugin's text
 * key only while texts are held.
 */
public final class TextCache {
    private static final TextCache instance = new TextCache();

    public final ConcurrentHashMap<String, String> textHashMap = new ConcurrentHashMap<>();

    public static TextCache getInstance() {
        return instance;
    }

    public boolean isEnable(String urlKey) {
        // Needs a non-empty text key and at least one cached text; an empty map turns dynamic text
        // off for every key.
        return !TextUtils.isEmpty(urlKey) && !textHashMap.isEmpty();
    }
}
