/*
 * Color replacement whose replace2Color answers null for any attribute string.
 */
package com.netease.ntunisdk.aas.wigdet;

/**
 * 默认返回null
 */

public final class NullColorReplacement implements NtSdkTagParser.OnColorReplacement {

    @Override
    public final Integer replace2Color(final String colorAttrs) {
        return null;
    }
}
