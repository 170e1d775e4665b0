/*
 * Loads bitmaps off the UI thread into ImageViews and keeps the results in an LRU memory cache
 * keyed by a string id. asyncLoadBitmap puts an AsyncDrawable placeholder on the view that weakly
 * points to its BitmapLoaderTask, so cancelPotentialWork and getFrameBitmapParserTask can find the
 * task currently bound to that view. When a task finishes, it shows its result only if the view
 * still holds that same task's placeholder, so a recycled view never shows a stale image. The
 * caller supplies the bitmap and a UI-thread follow-up through IBitmapLoader.
 */
package com.netease.unisdk.ngvideoeditor.core.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.netease.unisdk.ngvideoeditor.utils.L;

import java.lang.ref.WeakReference;

public class AsyncBitmapLoader {
    private static final String TAG = "AsyncBitmapLoader";

    private LruCache<String, BitmapDrawable> mMemoryCache;

    public AsyncBitmapLoader(int maxMemory) {
        // The value is used as-is as the cache limit, and it is counted in bytes because sizeOf
        // returns byte counts; the log divides by 1024 only to show kilobytes.
        int memoryCacheSize = maxMemory;//1/100M Ram
        L.d(TAG, "cacheSize = %d kb", (memoryCacheSize / 1024));

        // Entries are weighed by their bitmap's byte count, so the least recently used drawables
        // are evicted once the total bytes exceed memoryCacheSize.
        mMemoryCache = new LruCache<String, BitmapDrawable>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // BitmapDrawable 是Drawbale的子类，所以一个应用图标也可以成为一个BitmapDrawable
                return bitmap.getBitmap().getByteCount();
            }
        };
    }

    /**
     * 把一个Bitmap对象加到内存缓存
     *
     * @param key            url或者唯一标识
     * @param bitmapDrawable
     */
    public void addBitmapDrawableToMemoryCache(String key, BitmapDrawable bitmapDrawable) {
        // Only the first drawable stored under a key is kept, and a later one for the same key is
        // dropped; the get call also marks the existing entry as recently used.
        if (getBitmapDrawableFromMemoryCache(key) == null) {
            mMemoryCache.put(key, bitmapDrawable);
        }
    }

    /**
     * 从内存缓存中取出一个Bitmap
     *
     * @param key
     * @return
     */
    public BitmapDrawable getBitmapDrawableFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    public void asyncLoadBitmap(ImageView imageView, String id, IBitmapLoader iBitmapLoader) {
        BitmapLoaderTask task = new BitmapLoaderTask(imageView, iBitmapLoader);

        AsyncDrawable asyncDrawable = new AsyncDrawable(task);

        // The placeholder must be on the view before execute, because onPostExecute matches the
        // view's current placeholder against this task; the tag carries the id for
        // IBitmapLoader.onPostExecute to read back.
        imageView.setImageDrawable(asyncDrawable);
        imageView.setTag(id);

        task.execute(id);
    }

    /**
     * 取消imageView当前正在执行的任务
     *
     * @param uri
     * @param imageView
     * @return
     */
    public boolean cancelPotentialWork(final String uri, final ImageView imageView) {
        final BitmapLoaderTask bitmapParserTask = getFrameBitmapParserTask(imageView);

        if (bitmapParserTask != null) {
            final String bitmapData = bitmapParserTask.mId;
            // A task for another id, or one that has not started yet, is canceled
            if (!uri.equals(bitmapData)) {
                // cancel(true) may interrupt the background thread, and a canceled AsyncTask does
                // not run onPostExecute, so its result never reaches the view.
                bitmapParserTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // canceled cancel new task
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return 当前加载此imageView所对应的任务
     */
    public BitmapLoaderTask getFrameBitmapParserTask(final ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only the placeholder carries a task; once the loaded BitmapDrawable replaces it,
            // this returns null and there is nothing to cancel.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                // May be null if the task has already been garbage collected, since the drawable
                // holds it only weakly.
                return asyncDrawable.getTaskFromAsyncDrawable();
            }
        }
        return null;
    }

    class BitmapLoaderTask extends AsyncTask<String, Void, BitmapDrawable> {
        /**
         * Held weakly so that a pending task does not keep a discarded view alive.
         */
        private WeakReference<ImageView> mImageViewWeakReference;
        private IBitmapLoader mBitmapLoader;
        private String mId;

        public BitmapLoaderTask(ImageView imageView, IBitmapLoader iBitmapLoader) {
            mImageViewWeakReference = new WeakReference<>(imageView);
            this.mBitmapLoader = iBitmapLoader;
        }

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            // Set on the background thread when work starts and read by cancelPotentialWork on the
            // UI thread; it stays null until then.
            mId = params[0];

            BitmapDrawable bitmapDrawable;
            Bitmap bitmap = mBitmapLoader.getBitmap();
            if (bitmap != null) {
                bitmapDrawable = new BitmapDrawable(bitmap);
                // Cached before the result is posted, so a later bind of the same id hits the
                // cache even if this view has since moved on to another id.
                addBitmapDrawableToMemoryCache(mId, bitmapDrawable);
            } else {
                bitmapDrawable = null;
            }

            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable bitmap) {
            // A null result leaves the placeholder in place and skips the loader's follow-up step.
            if (bitmap == null) {
                return;
            }

            super.onPostExecute(bitmap);

            ImageView imageView = getAttachedImageView();
            if (imageView != null && bitmap != null) {
                imageView.setImageDrawable(bitmap);
                mBitmapLoader.onPostExecute(imageView);
            }
        }

        /**
         * @return The imageView if this task is still attached to it, else null.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = mImageViewWeakReference.get();
            if (imageView == null) {
                return null;
            }

            BitmapLoaderTask task = getFrameBitmapParserTask(imageView);
            // Identity check: if the view was rebound, it now holds another task's placeholder, so
            // this result is dropped.
            if (this == task) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * getBitmap runs on the background thread; onPostExecute runs on the UI thread after the
     * drawable is set.
     */
    public interface IBitmapLoader {
        Bitmap getBitmap();

        void onPostExecute(ImageView imageView);
    }

    class AsyncDrawable extends BitmapDrawable {
        private WeakReference<BitmapLoaderTask> mTaskWeakReference;

        public AsyncDrawable(BitmapLoaderTask task) {
            super();
            mTaskWeakReference = new WeakReference<>(task);
        }

        private BitmapLoaderTask getTaskFromAsyncDrawable() {
            return mTaskWeakReference.get();
        }
    }
}
