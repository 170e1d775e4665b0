/*
 * Groups constants: one resource key string and four integer status flags numbered 1 to 4.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

public interface FlagConstants {

    interface ResourceKeys {
        String KEY_RESOURCE_CHARACTERISTICS = "resource_characteristics";
    }

    interface StatusFlags {
        int FLAG_FIRST = 1;
        int FLAG_SECOND = 2;
        int FLAG_THIRD = 3;
        int FLAG_FOURTH = 4;
    }
}
