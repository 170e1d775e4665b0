/*
 * Caches server answers per channel and keyword in a size-capped, access-ordered map, and records
 * keywords that got nothing in a separate set. The two never hold the same key: append clears the
 * invalid mark, and markInvalid drops any stored answer. Every method is static synchronized, so
 * all of them share the class lock.
 */
package com.netease.autotext;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The answers already had, per channel and keyword: a keyword with suggestions is answered from
 * here, and one that got none is not asked again. Holds the most recent MAX_ENTRIES answers.
 */
class KeywordHistory {
    private static final int MAX_ENTRIES = 200;

    /**
     * The true flag orders entries by access, so get moves a key to the end and eviction drops the
     * least recently used one; this is also why plain reads need the lock.
     */
    private static final Map<String, String> results = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Checked after each put, so the 201st distinct key evicts the eldest one and the size
            // stays at 200.
            return size() > MAX_ENTRIES;
        }
    };
    private static final Set<String> invalid = new HashSet<>();

    private static String key(String channel, String keyword) {
        // The newline keeps channel and keyword apart, so ("a","bc") and ("ab","c") give different
        // keys.
        return channel + "\n" + keyword;
    }

    /** The server's answer to this keyword, or null if it was not had. */
    static synchronized String getCacheResult(String channel, String keyword) {
        return results.get(key(channel, keyword));
    }

    /** False once the keyword is known to have no suggestions. */
    static synchronized boolean shouldContinue(String channel, String keyword) {
        return !invalid.contains(key(channel, keyword));
    }

    static synchronized void append(String channel, String keyword, String json) {
        invalid.remove(key(channel, keyword));
        results.put(key(channel, keyword), json);
    }

    static synchronized void markInvalid(String channel, String keyword) {
        results.remove(key(channel, keyword));
        invalid.add(key(channel, keyword));
    }
}
