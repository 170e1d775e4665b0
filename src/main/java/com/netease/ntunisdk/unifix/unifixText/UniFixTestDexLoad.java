/*
 * Declares one public integer constant, testVersionCode, for other code to read.
 */
package com.netease.ntunisdk.unifix.unifixText;

public class UniFixTestDexLoad {
    public final static int testVersionCode = 261102;
}
