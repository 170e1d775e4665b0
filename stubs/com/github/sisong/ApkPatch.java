/*
 * Stand-in for the third-party native apk patcher (not part of this project, served by no
 * registry): its JNI library libapkpatch (stubs/native/apkpatch.c) says that it cannot patch and
 * returns -1, so the update falls back to the full apk.
 */
package com.github.sisong;

public class ApkPatch {
    /** Applies diff to oldApk into newApk; 0 on success. The stand-in always answers -1. */
    public static native int patch(String oldApk, String newApk, String diff, long maxMemory, String tempDir,
                                   int flags);
}
