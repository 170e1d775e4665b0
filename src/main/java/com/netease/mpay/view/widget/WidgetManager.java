/*
 * Singleton run when a page pauses. onPause looks up the tracked activity and, if some view in it
 * has focus, asks the input method service to hide the soft keyboard for that view's window.
 */
package com.netease.mpay.view.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.netease.mpay.widget.ActivityTracker;

/**
 * The module's on-screen widgets: when a page pauses, the keyboard it opened closes.
 */
public class WidgetManager {
    private static final WidgetManager sInstance = new WidgetManager();

    public static WidgetManager getInstance() {
        return sInstance;
    }

    public void onPause() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // With no tracked activity (none yet, or it was destroyed) or no focused view there is no
        // keyboard to close, and nothing happens.
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
