/*
 * A process-wide singleton cache of bitmaps by string key, bounded by the total pixel bytes it
 * holds rather than by the number of entries.
 */
package com.netease.mpay.widget.media;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Loaded images in memory, the least recently used dropped beyond 8 MB.
 */
public class BitmapCache {
    private static final BitmapCache sInstance = new BitmapCache();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Each entry is sized by getByteCount, so a 1024x1024 ARGB_8888 bitmap costs 4 MB and
            // only two such bitmaps fit.
            return value.getByteCount();
        }
    };

    public static BitmapCache getInstance() {
        return sInstance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
