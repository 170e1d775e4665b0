/*
 * Keeps one mutable static int resource id inside a nested holder class.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

public final class ResourceIds {
    public static final class IdHolder {
        public static int resourceId = 0x7f0b002c;
    }
}
