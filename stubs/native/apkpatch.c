/*
 * Stand-in for the native apk patcher libapkpatch (not part of this project, not to be had):
 * com.github.sisong.ApkPatch.patch says that it cannot patch and returns -1, writing no apk.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_github_sisong_ApkPatch_patch(JNIEnv *env, jclass cls, jstring oldApk, jstring newApk, jstring diff,
                                      jlong maxMemory, jstring tempDir, jint flags) {
    fprintf(stderr, "apkpatch stand-in: cannot patch (no apk patcher in this build)\n");
    fflush(stderr);
    return -1;
}
