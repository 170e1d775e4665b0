/*
 * Saves a bitmap through the MediaStore. save() creates an image entry under external pictures
 * with a time-stamped PNG name and opens that entry's stream. It then compresses the bitmap into
 * the stream.
 */
package com.netease.mpay.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.mpay.Logger2;
import com.netease.mpay.runtime.SdkContext;

import java.io.OutputStream;

/**
 * Images the user keeps.
 */
public abstract class BitmapUtils {
    /** Saves the image to the device's pictures as a PNG; false when that failed. */
    public static boolean save(Bitmap bitmap) {
        // Uses the SDK's application context rather than an activity, so saving needs no open
        // page; a missing context gives false.
        Context context = SdkContext.getInstance().getAppContext();
        if (context == null || bitmap == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The name carries the current time in milliseconds, so saves made at different moments
        // get different names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "mpay_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            OutputStream out = resolver.openOutputStream(uri);
            try {
                // PNG is lossless, so the quality of 100 has no effect; compress returns false
                // when writing fails.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closes the stream even when compress throws; the outer catch then turns any
                // failure into false.
                out.close();
            }
        } catch (Exception e) {
            Logger2.logException(e);
            return false;
        }
    }
}
