/*
 * Builds a numeric failure code as groupCode * 1000 + failCode, so the group is readable from the
 * thousands; for example INSTALL_CODE 11 with APPLY_CODE 4 gives 11004.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

public class UpdateFailureCodes {
    public static final String TAG = "ShareUpdateFilter";


    public static final int CHECK_CODE = 1;
    public static final int DOWNLOAD_CODE = 10;
    public static final int INSTALL_CODE = 11;

    public static final int PATCH_CODE = 1;
    public static final int VERIFY_CODE = 2;
    public static final int LOAD_CODE = 3;
    public static final int APPLY_CODE = 4;

    public static synchronized int getFailureCode(int groupCode, int failCode) {
        int ret = groupCode * 1000 + failCode;
        LogUtil.i(TAG, "failure code: " + ret);
        return ret;
    }
}
