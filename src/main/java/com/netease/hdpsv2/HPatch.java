/*
 * Loads the hpatchz_uf native library when the class initializes and exposes its patch function,
 * with two wrappers that pass mode 1 and a zero old range, one using a 256 KiB default buffer.
 */
package com.netease.hdpsv2;

public class HPatch {

    static {
        System.loadLibrary("hpatchz_uf");
    }


    public static final int BUFFER_SIZE_DEFAULT = 256 * 1024;

    public static final int patchDefault(String source, String diff, String target) {
        return patch(source, diff, target, BUFFER_SIZE_DEFAULT, 1, 0L, 0L);
    }

    public static final int patchWithBufferSize(String source, String diff, String target, long patchBufferSize) {
        return patch(source, diff, target, patchBufferSize, 1, 0L, 0L);
    }

    /**
     * Native patch entry point.
     */
    public static native int patch(String source, String diff, String target, long patchBufferSize, int mode, long oldRangeStart, long oldRangeEnd);
}
