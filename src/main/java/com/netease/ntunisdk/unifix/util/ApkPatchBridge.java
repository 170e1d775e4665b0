/*
 * Forwards a patch request to the native ApkPatch routine once the apkpatch library is loaded, and
 * returns the routine's integer result unchanged.
 */
package com.netease.ntunisdk.unifix.util;

import com.github.sisong.ApkPatch;

public class ApkPatchBridge {

    static {
        System.loadLibrary("apkpatch");
    }

    /**
     * 调用so文件
     */
    public static int applyPatch(String oldApkpath, String newPath, String patchPath, long match_dest_apk_size, String temp_dir, int upt_nativeLibraries_updated_err_sign) {
        return ApkPatch.patch(oldApkpath, newPath, patchPath, match_dest_apk_size, temp_dir, upt_nativeLibraries_updated_err_sign);
    }
}
