/*
 * Treats a server flag as on only when it is exactly 1, so 0 and 2 both count as off.
 */
package com.netease.mpay.server.config;

/**
 * A server flag is on when it is 1.
 */
public abstract class ConfigFlagChecker {
    public static boolean isEnabled(int flag) {
        return flag == 1;
    }
}
