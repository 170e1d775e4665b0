/*
 * Holds the anti-addiction module's SDK version string as one constant.
 */
package com.netease.ntunisdk.aas;

public class ConstTable {
    /**
     * 版本号
     */
    public static final String SDK_VERSION = "1.12.0";

}
