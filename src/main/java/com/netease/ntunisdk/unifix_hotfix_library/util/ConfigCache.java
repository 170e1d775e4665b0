/*
 * Holds a lazily created, process-wide string map; getOrDefault falls back to def when the map was
 * never created or the key maps to null.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.util.HashMap;

public class ConfigCache {

    public static HashMap<String, String> cache;

    public static String getOrDefault(String key, String def){
        if(cache != null && cache.get(key) != null){
            return cache.get(key);
        }
        return def;
    }

    public static void put(String key, String val){
        if(cache == null){
            cache = new HashMap<>();
        }
        cache.put(key, val);
    }
}
