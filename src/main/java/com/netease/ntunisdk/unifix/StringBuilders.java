/*
 * Creates a StringBuilder that already holds the given prefix, for building log messages.
 */
package com.netease.ntunisdk.unifix;

public final class StringBuilders {
    /**
     * 新建以 prefix 开头的 StringBuilder。
     */
    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }
}
