/*
 * Synchronized and flagged so that only the first successful call loads the library; a load that
 * throws leaves the flag unset, and a later call tries again.
 */
package com.evvevan.xxhash;

/**
 * Loads the JNI library of the XXH3 natives (libxxhash3_64_jni, built over libxxhash) once.
 */
public class XxHash {
    private static final String LIBRARY = "xxhash3_64_jni";
    private static boolean loaded;

    public static synchronized void loadNativeLibrary() {
        if (!loaded) {
            System.loadLibrary(LIBRARY);
            loaded = true;
        }
    }
}
