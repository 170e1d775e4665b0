/*
 * JNI glue of com.evvevan.xxhash.XxHash3_64Native over libxxhash's streaming XXH3-64: a state
 * handle is an XXH3_state_t pointer held in a Java long.
 */
#include <jni.h>
#include <stdint.h>
#include <xxhash.h>

#define STATE(h) ((XXH3_state_t *) (intptr_t) (h))

JNIEXPORT jlong JNICALL
Java_com_evvevan_xxhash_XxHash3_164Native_create(JNIEnv *env, jclass cls, jlong seed) {
    XXH3_state_t *state = XXH3_createState();
    if (state == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "XXH3_createState");
        return 0;
    }
    XXH3_64bits_reset_withSeed(state, (XXH64_hash_t) seed);
    return (jlong) (intptr_t) state;
}

JNIEXPORT void JNICALL
Java_com_evvevan_xxhash_XxHash3_164Native_updateWithArray(JNIEnv *env, jclass cls, jlong state,
                                                          jbyteArray data, jint offset, jint size) {
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        return;
    }
    XXH3_64bits_update(STATE(state), bytes + offset, (size_t) size);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_com_evvevan_xxhash_XxHash3_164Native_reset(JNIEnv *env, jclass cls, jlong state, jlong seed) {
    XXH3_64bits_reset_withSeed(STATE(state), (XXH64_hash_t) seed);
}

JNIEXPORT jlong JNICALL
Java_com_evvevan_xxhash_XxHash3_164Native_digest(JNIEnv *env, jclass cls, jlong state) {
    return (jlong) XXH3_64bits_digest(STATE(state));
}

JNIEXPORT void JNICALL
Java_com_evvevan_xxhash_XxHash3_164Native_destroy(JNIEnv *env, jclass cls, jlong state) {
    XXH3_freeState(STATE(state));
}
