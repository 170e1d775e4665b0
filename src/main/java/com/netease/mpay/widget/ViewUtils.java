/*
 * Static helpers for the module's pages: orientation and window style, whether an activity is
 * still alive, and bitmaps on views. They also compare configurations and decide when a touch
 * should hide the keyboard.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * View helpers of the module's pages.
 */
public abstract class ViewUtils {
    /** Whether the screen is held in landscape, where the pages show full screen. */
    public static boolean isDisplayForced(Context context) {
        // Only the current orientation is read, so any landscape configuration counts; a null
        // context gives false.
        return context != null
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void applyForcedStyle(Window window) {
        // Hides the status bar; applyDefaultStyle clears the same flag, so the two calls undo each
        // other.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void applyDefaultStyle(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Null, finishing or destroyed. */
    public static boolean isFinished(Activity activity) {
        // Activity.isDestroyed needs API level 17 or later.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** An ImageView shows it as its image, any other view as its background. */
    public static void setBitmap(Context context, View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            // The drawable is stretched to the view's bounds; a null bitmap gives a drawable that
            // draws nothing.
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /** Redraws the view once its new image is set. */
    public static void postProcess(View view) {
        // Only schedules a redraw; the new image appears on the next frame.
        view.invalidate();
    }

    /** Whether the screen changed (orientation or size) since the last snapshot; false without one. */
    public static boolean isConfigurationChanged(Configuration last, Configuration now) {
        // Any one of the three differing counts, e.g. 360x640 dp turned to 640x360 dp; font or
        // locale changes are not compared.
        return last != null && now != null && (last.orientation != now.orientation
                || last.screenWidthDp != now.screenWidthDp || last.screenHeightDp != now.screenHeightDp);
    }

    /** A touch that starts outside the focused text field closes the keyboard. */
    public static boolean shouldHideKeyboard(Activity activity, MotionEvent ev) {
        View focus = activity.getCurrentFocus();
        // Only a press on a focused EditText counts; moves and releases never hide the keyboard.
        if (ev.getAction() != MotionEvent.ACTION_DOWN || !(focus instanceof EditText)) {
            return false;
        }
        Rect bounds = new Rect();
        // Screen coordinates, the same space as getRawX and getRawY below, so the test does not
        // depend on where the touched view sits.
        focus.getGlobalVisibleRect(bounds);
        // The casts truncate, e.g. a touch at x 99.7 is tested at 99.
        return !bounds.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /** A page of the module leaves without an animation. */
    public static void onActivityExit(Activity activity) {
        // Zero for both resources turns off the enter and exit animations of the transition
        // pending at this call.
        activity.overridePendingTransition(0, 0);
    }
}
