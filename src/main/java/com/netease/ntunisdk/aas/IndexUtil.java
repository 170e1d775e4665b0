/*
 * Converts a one-based number to a zero-based index: 3 gives 2, and 0 throws NullPointerException.
 */
package com.netease.ntunisdk.aas;

public abstract class IndexUtil {
    public IndexUtil() {
    }

    public static int toIndex(int number) {
        if (number == 0) {
            throw null;
        }
        return number - 1;
    }
}
