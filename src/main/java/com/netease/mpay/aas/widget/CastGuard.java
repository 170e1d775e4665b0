/*
 * Throws ClassCastException when the given object is non-null; null passes without effect.
 */
package com.netease.mpay.aas.widget;

public abstract class CastGuard {

    public static void ensureNull(Object entry) {
        if (null != entry) {
            throw new ClassCastException();
        }
    }

}
