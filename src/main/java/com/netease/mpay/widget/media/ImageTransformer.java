/*
 * A single bitmap step: transform returns the bitmap to use in place of its input, and getKey
 * names the step.
 */
package com.netease.mpay.widget.media;

import android.graphics.Bitmap;

/**
 * A change applied to a loaded image before it is cached and shown; the key tells changes apart.
 */
public interface ImageTransformer {
    String getKey();

    Bitmap transform(Bitmap bitmap);
}
