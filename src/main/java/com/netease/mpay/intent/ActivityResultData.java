/*
 * Carries a page's result as one Serializable extra: toIntent stores this object, and from reads
 * it back.
 */
package com.netease.mpay.intent;

import android.content.Intent;

import java.io.Serializable;

/**
 * What a page sends back to the page that started it, carried in the result intent.
 */
public abstract class ActivityResultData implements Serializable {
    private static final String KEY_RESULT = "mpay_result";

    /** The result that a page sent back; null when it sent none. */
    public static ActivityResultData from(int resultCode, Intent data) {
        // resultCode is not read; a null intent, a missing extra or an object of another type all
        // give null.
        Object result = data == null ? null : data.getSerializableExtra(KEY_RESULT);
        return result instanceof ActivityResultData ? (ActivityResultData) result : null;
    }

    public Intent toIntent() {
        return new Intent().putExtra(KEY_RESULT, this);
    }
}
