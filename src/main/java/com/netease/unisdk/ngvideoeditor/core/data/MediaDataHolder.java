/*
 * Process-wide singleton that wraps one MediaMetadataRetriever for the current video.
 * setDataSource must run first; getVideoDuration then caches whole seconds after the first
 * successful read, and parseFrameAtTime returns frames scaled to a requested size. destroy drops
 * the instance, so the next getInstance starts fresh.
 */
package com.netease.unisdk.ngvideoeditor.core.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.netease.unisdk.ngvideoeditor.utils.L;

public class MediaDataHolder {

    private static final String TAG = "MediaDataHolder";
    private MediaMetadataRetriever mediaMetadataRetriever;

    private int mDuration;

    private static volatile MediaDataHolder instance;


    private MediaDataHolder() {
    }

    public static MediaDataHolder getInstance() {
        // Double-checked locking; the volatile instance field makes the fully built object visible
        // to other threads.
        if (instance == null) {
            synchronized (MediaDataHolder.class) {
                if (instance == null) {
                    instance = new MediaDataHolder();
                }
            }
        }
        return instance;
    }

    public void setDataSource(String path, Context context, Uri uri) {
        // A fresh retriever is made on each call, but a cached mDuration survives it; only destroy
        // resets that value to 0.
        mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // The plain path is tried first; on any exception it falls back to the content uri,
            // but only when both context and uri are given.
            mediaMetadataRetriever.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null && context != null) {
                mediaMetadataRetriever.setDataSource(context, uri);
            }
        }
    }

    /**
     * @return 视频的秒数
     */
    public int getVideoDuration() {
        // 0 means "not read yet", so a failed read or a clip under one second is read again on
        // every call.
        if (mDuration == 0) {
            try {
                String value = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long duration = Long.parseLong(value);
                // Milliseconds are cut down to whole seconds: 20999 ms becomes 20.
                mDuration = (int) (duration / 1000);
                L.d(TAG, "mDuration = %d s", mDuration);
            } catch (Exception e) {
            }
        }
        return mDuration;
    }

    /**
     * 解析位于time位置的目标帧图
     *
     * @param time 目标帧图对应的时间
     * @return 目标帧图
     */
    public Bitmap parseFrameAtTime(int time, int width, int height) {
        if (mediaMetadataRetriever == null) {
            return null;
        }
        // Seconds become microseconds, so 15 becomes 15,000,000; CLOSEST_SYNC returns the nearest
        // sync frame, which may not be the exact time asked for.
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(
                time * 1000L * 1000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bitmap == null) {
            L.d(TAG, "null bitmap at <%d> s", time);
        } else {
            // Stretched to exactly width by height with no filtering, so the aspect ratio is not
            // kept.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        return bitmap;
    }

    private void clear() {
        mDuration = 0;
        mediaMetadataRetriever = null;
    }

    public static void destroy() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }

}
