/* Stand-in for the maker's core library (not part of this project): class probing. */
package com.netease.ntunisdk.core.others;

public class Utils {
    public static boolean isClassInstalled(String className) {
        try {
            Class.forName(className, false, Utils.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
