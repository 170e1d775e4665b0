/*
 * Resolves display strings by resource id or by key, preferring text held in the shared TextCache
 * map over strings packaged with the app. When the context's Resources is already a
 * PluginResources or TextResources, the lookup is handed to it. Otherwise the resource entry name
 * becomes the cache key, and a cached value is passed through SkinUtils.getTextFromHtml and
 * optionally formatted. The packaged string, null or the caller's default is the fallback. Each
 * method reads TextCache.getInstance().textHashMap at call time, so the cache contents at that
 * moment decide the result.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.core.PluginResources;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.util.concurrent.ConcurrentHashMap;

public class PluginText{
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile PluginText instance = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static PluginText getInstance() {
        if (instance == null) {
            synchronized (PluginText.class) {
                if (instance == null) {
                    instance = new PluginText();
                }
            }
        }
        return instance;
    }

    public String getString(Context context, int resId) {
        Resources res = context.getResources();
        if (res instanceof PluginResources) {
            return ((PluginResources) res).getHandleString(resId);
        } else if (res instanceof TextResources){
            return res.getString(resId);
        }

        // The key is only the entry name, without type or package, so an id whose entry name is
        // "title" matches cache key "title". A key mapped to null falls through to the packaged
        // string.
        String key = res.getResourceEntryName(resId);
        if ((TextCache.getInstance().textHashMap != null) && (TextCache.getInstance().textHashMap.containsKey(key))) {
            String value = TextCache.getInstance().textHashMap.get(key);
            if (value != null) {
                PluginLogger.detail("getString key: " + key + " value: " + value);
                return SkinUtils.getTextFromHtml(value);
            }
        }
        return context.getString(resId);
    }

    public String getString(Context context, int resId, Object... formatArgs) {
        Resources res = context.getResources();
        if (res instanceof PluginResources) {
            return ((PluginResources) res).getHandleString(resId, formatArgs);
        } else if (res instanceof TextResources){
            return res.getString(resId, formatArgs);
        }

        String key = res.getResourceEntryName(resId);
        if ((TextCache.getInstance().textHashMap != null) && (TextCache.getInstance().textHashMap.containsKey(key))) {
            String value = TextCache.getInstance().textHashMap.get(key);
            if (value != null) {
                PluginLogger.detail("getString key: " + key + " value: " + value);
                // The HTML conversion runs first, so the format specifiers are read from the
                // converted text and not from the raw cached value.
                return String.format(SkinUtils.getTextFromHtml(value), formatArgs);
            }
        }
        return context.getString(resId, formatArgs);
    }

    // 仅仅从文案平台取，不取代码中的
    public String getStringOnlyDynamic(Context context, int resId) {
        Resources res = context.getResources();
        // Wrapped resources are still asked directly, so for them this can return a packaged
        // string instead of null.
        if (res instanceof PluginResources || res instanceof TextResources) {
            return res.getString(resId);
        }

        String key = res.getResourceEntryName(resId);
        if ((TextCache.getInstance().textHashMap != null) && (TextCache.getInstance().textHashMap.containsKey(key))) {
            String value = TextCache.getInstance().textHashMap.get(key);
            if (value != null) {
                PluginLogger.detail("getString key: " + key + " value: " + value);
                return SkinUtils.getTextFromHtml(value);
            }
        }
        // Null means the cache has no text for this id; callers must handle it.
        return null;
    }

    // 仅仅从文案平台取，不取代码中的
    public String getStringOnlyDynamic(Context context, int resId, Object... formatArgs) {
        Resources res = context.getResources();
        if (res instanceof PluginResources || res instanceof TextResources) {
            return res.getString(resId, formatArgs);
        }

        String key = res.getResourceEntryName(resId);
        if ((TextCache.getInstance().textHashMap != null) && (TextCache.getInstance().textHashMap.containsKey(key))) {
            String value = TextCache.getInstance().textHashMap.get(key);
            if (value != null) {
                PluginLogger.detail("getString key: " + key + " value: " + value);
                return String.format(SkinUtils.getTextFromHtml(value), formatArgs);
            }
        }
        // As above, null reports a cache miss and is not replaced by the packaged string.
        return null;
    }

    public String getString(Context context, String key, String defValue) {
        // A null context, an empty key, a missing key or a null mapped value all return defValue
        // untouched, and defValue itself may be null.
        if (context != null) {
            if (!TextUtils.isEmpty(key)) {
                ConcurrentHashMap<String, String> map = TextCache.getInstance().textHashMap;
                if ((map != null) && (map.containsKey(key))) {
                    String value = map.get(key);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + key + " value: " + value);
                        return SkinUtils.getTextFromHtml(value);
                    }
                }
            }
        }
        return defValue;
    }

    public String getString(Context context, String key, String defValue, Object... formatArgs) {
        if (context != null) {
            if (!TextUtils.isEmpty(key)) {
                ConcurrentHashMap<String, String> map = TextCache.getInstance().textHashMap;
                if ((map != null) && (map.containsKey(key))) {
                    String value = map.get(key);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + key + " value: " + value);
                        return String.format(SkinUtils.getTextFromHtml(value), formatArgs);
                    }
                }
            }
        }
        // formatArgs are applied only to cached text; defValue comes back unformatted.
        return defValue;
    }

}
