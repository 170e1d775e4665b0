/*
 * Shows one resource id in a view, chosen by the resource's type and the view's class, with an
 * optional fade-in. A static map, locked on itself, separately records the url last bound to each
 * view.
 */
package com.netease.mpay.widget.media;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a resource (a drawable or a colour) in a view, and keeps which url each view is bound to.
 */
public class ImageDisplay {
    /**
     * A WeakHashMap drops an entry once its view is no longer referenced elsewhere. Both accessors
     * lock on it because WeakHashMap is not synchronized.
     */
    private static final Map<View, String> BOUND = new WeakHashMap<>();
    private final int res;
    private boolean fadeIn;
    private boolean recycle;

    public ImageDisplay(int res) {
        this.res = res;
    }

    public ImageDisplay setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public ImageDisplay setRecycle(boolean recycle) {
        this.recycle = recycle;
        return this;
    }

    public void display(Context context, String appId, View view) {
        // A "color" resource becomes a ColorDrawable, or a background colour for a view that is
        // not an ImageView. Any other type is passed as a resource id: an ImageView shows it as
        // its image, and other views as their background.
        String type = context.getResources().getResourceTypeName(res);
        if (view instanceof ImageView) {
            if ("color".equals(type)) {
                ((ImageView) view).setImageDrawable(new android.graphics.drawable.ColorDrawable(context.getResources().getColor(res)));
            } else {
                ((ImageView) view).setImageResource(res);
            }
        } else if ("color".equals(type)) {
            view.setBackgroundColor(context.getResources().getColor(res));
        } else {
            view.setBackgroundResource(res);
        }
        if (fadeIn) {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            // A 200 ms fade from fully transparent to opaque.
            anim.setDuration(200);
            view.startAnimation(anim);
        }
        if (recycle) {
            view.invalidate();
        }
    }

    public static Object getBoundUrl(View view) {
        synchronized (BOUND) {
            return BOUND.get(view);
        }
    }

    public static void bindUrl(View view, String url) {
        synchronized (BOUND) {
            BOUND.put(view, url);
        }
    }
}
