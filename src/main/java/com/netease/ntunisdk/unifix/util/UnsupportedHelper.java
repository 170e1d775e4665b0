/*
 * Always throws IllegalArgumentException; ResourceCloser calls it for unsupported types.
 */
package com.netease.ntunisdk.unifix.util;

public final class UnsupportedHelper {
    public static void throwUnsupported(Object target) {
        throw new IllegalArgumentException();
    }
}
