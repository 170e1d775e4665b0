/*
 * Reads durations and first-frame thumbnails of videos through MediaMetadataRetriever, creating
 * one retriever per call and freeing it in a finally block through release. The Context overload
 * reads the video by its uri. If it gets no frame, it falls back to the media store's micro
 * thumbnail for the video's _id. Failures are logged through L and turned into 0 or null results
 * rather than thrown, except in that fallback.
 */
package com.netease.unisdk.ngvideoeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.netease.unisdk.ngvideoeditor.core.data.VideoProvider;

public class MediaMetadataRetrieverUtil {

    private static final String TAG = "MediaMetadataRetriever";

    /**
     * Shared default decode options, passed to the media store thumbnail call.
     */
    private final static BitmapFactory.Options option = new BitmapFactory.Options();

    /**
     * Null is accepted because the retriever stays null when its constructor throws; errors from
     * release are only logged.
     */
    private static void release(MediaMetadataRetriever retriever) {
        if (retriever == null) {
            return;
        }
        try {
            retriever.release();
        } catch (Exception e) {
            L.e(TAG, "release Exception : " + e.getMessage());
        }
    }

    /**
     * Returns whole seconds, truncated: 12345 ms gives 12. A missing duration makes parseInt
     * throw, and any failure returns 0.
     */
    public static int getDuration(String path) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            String sDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Integer.parseInt(sDuration) / 1000;
        } catch (Exception e) {
            L.e(TAG, "getDuration Exception : " + e.getMessage());
            return 0;
        } finally {
            release(mmr);
        }
    }

    public static Bitmap createVideoThumbnail(String path, final int targetW, final int targetH) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // Times are in microseconds: the closest sync frame to the start is tried first, then
            // the one nearest 1,000,000, one second in.
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (bitmap != null) {
                // Scales to exactly targetW by targetH whatever the source size or aspect ratio,
                // then recycles the source frame. Returns null if no frame is read or anything
                // throws.
                Bitmap resize = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);
                bitmap.recycle();
                bitmap = resize;
            }
        } catch (Exception e) {
            L.e(TAG, "createVideoThumbnail Exception : " + e.getMessage());
        } finally {
            release(retriever);
        }
        return bitmap;
    }

    public static Bitmap createVideoThumbnail(Context context, VideoProvider.Video video, final int targetW, final int targetH) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, video.uri);
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (bitmap != null) {
                // Unlike the path overload, only frames larger than the target in both dimensions
                // are scaled down; a 100x300 frame for a 200x200 target is kept as is.
                if (bitmap.getWidth() > targetW && bitmap.getHeight() > targetH) {
                    Bitmap resize = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);
                    bitmap.recycle();
                    bitmap = resize;
                }
            }
        } catch (Exception e) {
            L.e(TAG, "createVideoThumbnail Exception : " + e.getMessage());
        } finally {
            release(retriever);
        }
        if (bitmap != null) {
            return bitmap;
        }

        // Fall back to the media store thumbnail
        bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), video._id,
                MediaStore.Video.Thumbnails.MICRO_KIND, option);
        // The fallback sits outside the try, so an exception from the media store query reaches
        // the caller; its result is scaled under the same both-dimensions rule.
        if (bitmap != null) {
            if (bitmap.getWidth() > targetW && bitmap.getHeight() > targetH) {
                Bitmap resize = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);
                bitmap.recycle();
                bitmap = resize;
            }
        }
        return bitmap;
    }
}
