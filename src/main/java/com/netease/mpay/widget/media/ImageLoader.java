/*
 * Loads an image URL into a view in three tiers: the in-memory BitmapCache, then the device image
 * store, then the network, with an optional transform and resource placeholders for loading and
 * for errors. display binds the URL to the view before any async work starts. Each later UI update
 * runs on the main thread and first checks isStale, so a view reused for another URL drops results
 * meant for the old one. The background task reads the builder fields when it runs, so the setters
 * belong before display.
 */
package com.netease.mpay.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.netease.mpay.Logger2;
import com.netease.mpay.R;
import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.store.ImageStore;
import com.netease.mpay.widget.BackgroundExecutor;
import com.netease.mpay.widget.ViewUtils;

public class ImageLoader {

    private final String url;
    private final int width, height;
    /**
     * -1 means unset; only resource ids above zero are ever displayed.
     */
    private int errorRes, loadingRes;
    private ImageTransformer transformer;
    /**
     * fadeIn starts true and is passed only to placeholder displays; recycle adds a
     * ViewUtils.postProcess call after a bitmap is set.
     */
    private boolean fadeIn, recycle;

    public ImageLoader(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.errorRes = -1;
        this.loadingRes = -1;
        this.transformer = null;
        this.fadeIn = true;
        this.recycle = false;
    }

    public ImageLoader setLoadingRes(int loadingRes) {
        this.loadingRes = loadingRes;
        return this;
    }

    private String cacheKey() {
        // Joins URL, size and transformer key with '#', using 1 when there is no transformer, so
        // the same URL at another size or transform gets its own entry: url u at 100x100 with no
        // transformer gives "u#100#100#1".
        return new StringBuffer(url).append("#").append(width).append("#").append(height).append("#").append(transformer != null ? transformer.getKey() : 1).toString();
    }

    public ImageLoader setRecycle(boolean recycle) {
        this.recycle = recycle;
        return this;
    }

    public ImageLoader setErrorRes(int errorRes) {
        this.errorRes = errorRes;
        return this;
    }

    public ImageLoader setTransformer(ImageTransformer transformer) {
        this.transformer = transformer;
        return this;
    }

    private String getUrl() {
        return url;
    }


    public void display(final Context context, final String appId, final View view) {
        // An invalid URL skips binding and caching; with no error resource above zero, the view is
        // left unchanged.
        if (!URLUtil.isValidUrl(url)) {
            if (errorRes > 0) {
                new ImageDisplay(errorRes).setFadeIn(fadeIn).setRecycle(recycle).display(context, appId, view);
            }
        } else {
            Object currentUrl = ImageDisplay.getBoundUrl(view);
            if (currentUrl != null) {
                // The view already holds or is loading this exact URL, so nothing is repeated.
                if (getUrl().equals(currentUrl)) {
                    return;
                }
                // A different URL was bound, so the view is cleared to transparent and the old
                // image does not show while this one loads.
                new ImageDisplay(R.color.netease_mpay__transparent).display(context, appId, view);
            }

            // Binding before the async work is what lets isStale discard results from an earlier
            // loader on the same view.
            ImageDisplay.bindUrl(view, getUrl());
            final String key = cacheKey();
            Bitmap bitmap = BitmapCache.getInstance().get(key);
            if (bitmap != null) {
                showBitmap(context, view, bitmap);
            } else {

                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageStore store = new StorageManager(context, appId).getImageStore();
                            // The final argument is false here and true in the retry below; the
                            // log lines tie the false call to the device store and the true call
                            // to the network.
                            Bitmap bitmap = store.loadBitmap(url, width, height, true, false);
                            if (bitmap == null) {
                                Logger2.debug(String.format("load bitmap %s from network", url));
                                // The loading placeholder appears only when a network fetch is
                                // needed and the view is visible.
                                if (loadingRes > 0 && view.getVisibility() == View.VISIBLE) {
                                    showPlaceholder(context, appId, view, loadingRes, true);
                                }
                                bitmap = store.loadBitmap(url, width, height, true, true);
                            } else {
                                Logger2.debug(String.format("load bitmap %s from device store", url));
                            }
                            // The transformed bitmap is the one cached, which matches the
                            // transformer key inside cacheKey.
                            if (bitmap != null && transformer != null) {
                                bitmap = transformer.transform(bitmap);
                            }
                            if (bitmap != null) {
                                BitmapCache.getInstance().put(key, bitmap);
                                showBitmap(context, view, bitmap);
                            } else {
                                // Skips the error image when it equals the loading resource, which
                                // may already be on screen.
                                if (errorRes > 0 && errorRes != loadingRes) {
                                    showPlaceholder(context, appId, view, errorRes, false);
                                }
                            }
                        } catch (Throwable th) {
                            // Any failure in the store, the transform or the post is only logged,
                            // and the view keeps whatever it last showed.
                            Logger2.error(th);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns silently when the SDK has no app context; size is used for both width and height.
     */
    public static void load(ImageView view, String url, int size, int errorRes) {
        Context context = SdkContext.getInstance().getAppContext();
        if (context == null)
            return;
        String appId = SdkContext.getInstance().getAppId();
        new ImageLoader(url, size, size).setErrorRes(errorRes).display(context, appId, view);
    }

    private void showPlaceholder(final Context context, final String appId, final View view, final int res, final boolean checkUrl) {
        // Checked on the worker thread to avoid a useless post, and again on the main thread
        // because the view may be rebound in between.
        if (isStale(view)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public synchronized void run() {
                if (isStale(view)) {
                    return;
                }
                new ImageDisplay(res).setFadeIn(fadeIn).setRecycle(recycle).display(context, appId, view);
                if (checkUrl) {
                    // Rebinding this loader's URL after the loading placeholder keeps isStale
                    // false for the network bitmap that arrives later; error placeholders pass
                    // false because no later result follows.
                    ImageDisplay.bindUrl(view, getUrl());
                }
            }
        });
    }


    private void showBitmap(final Context context, final View view, final Bitmap bitmap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public synchronized void run() {
                // The bitmap is dropped if the view has been bound to another URL since the load
                // began.
                if (isStale(view)) {
                    return;
                }
                ViewUtils.setBitmap(context, view, bitmap);
                if (recycle) {
                    ViewUtils.postProcess(view);
                }
            }
        });
    }

    private boolean isStale(View view) {
        // Also true when no URL is bound, since equals(null) is false.
        return !getUrl().equals(ImageDisplay.getBoundUrl(view));
    }

}
