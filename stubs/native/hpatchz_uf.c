/*
 * Stand-in for the native binary patcher libhpatchz_uf (not part of this project, not to be had):
 * com.netease.hdpsv2.HPatch.patch says that it cannot patch and returns -1, writing no target.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_netease_hdpsv2_HPatch_patch(JNIEnv *env, jclass cls, jstring source, jstring diff, jstring target,
                                     jlong bufferSize, jint mode, jlong rangeStart, jlong rangeEnd) {
    fprintf(stderr, "hpatchz_uf stand-in: cannot patch (no binary patcher in this build)\n");
    fflush(stderr);
    return -1;
}
