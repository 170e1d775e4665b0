/*
 * Maps block source codes to log names through a switch.
 */
package com.netease.ntunisdk.aas;

/**
 * Log names of the block sources of BlockState: 1 a forced real-name input, 2 an optional one.
 */
public abstract class BlockSourceNames {
    public static String nameOf(int source) {
        switch (source) {
            case 1:
                return "force_realname";
            case 2:
                return "realname";
            default:
                // Unknown codes still get a name, e.g. 7 gives "source_7".
                return "source_" + source;
        }
    }
}
