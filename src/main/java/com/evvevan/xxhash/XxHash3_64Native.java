/*
 * JNI bindings for the XXH3 hash; the static block loads the native library first, create returns
 * a state handle, and destroy frees it.
 */
package com.evvevan.xxhash;

import javax.annotation.Nonnull;

public class XxHash3_64Native {
    static {
        XxHash.loadNativeLibrary();
    }

    static native void updateWithArray(long state,
                                       @Nonnull byte data[], int offset, int size);

    static native void reset(long state, long seed);

    static native long digest(long state);

    static native long create(long seed);

    static native void destroy(long state);
}
