/*
 * Keeps one floating view per instance. The first showCountdown inflates it, wires the real-name
 * link and the drag handling, positions it and adds it to the activity's WindowManager; later
 * calls only restart the countdown. The window neither takes focus nor blocks touches outside it,
 * so the game keeps its input. updatePosition turns AASConfig's 1-based gravity codes into window
 * gravity and offsets.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AASConfig;
import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.R;
import com.netease.ntunisdk.aas.ServiceHolder;

/**
 * The floating countdown: layout noah_game__aas_countdown_float in a window of its own over the
 * activity. It shows the minutes left and a real-name link, and can be dragged. Its position comes
 * from AASConfig's float gravity and offsets. Runs on the UI thread.
 */
public final class FloatCountdown {
    public final Activity activity;
    public ServiceHolder aasState;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Null until the first showCountdown; it also marks that the window has already been added.
     */
    public View floatView;
    public TextView leftTimeView;
    /**
     * Set to true by every showCountdown.
     */
    public boolean showing;

    public FloatCountdown(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds the window on the first call, then shows the seconds left.
     */
    public void showCountdown(long leftSeconds) {
        // Returns before touching the WindowManager when the activity is finished or destroyed.
        if (AasUtils.isActivityGone(activity)) {
            return;
        }
        if (floatView == null) {
            windowManager = activity.getWindowManager();
            // With no parent, the view's size comes from the window's LayoutParams below.
            floatView = activity.getLayoutInflater().inflate(R.layout.noah_game__aas_countdown_float, null, false);
            leftTimeView = floatView.findViewById(R.id.noah_game__aas_left_time);
            floatView.findViewById(R.id.noah_game__aas_realname).setOnClickListener(new RealNameClickListener(this));
            floatView.setOnTouchListener(new DragTouchListener(this));
            // TYPE_APPLICATION ties the window to this activity's token, so no overlay permission
            // is needed; NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets touches outside the view
            // reach the game.
            layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
            // The position must be set before addView; a later change would need updateViewLayout.
            updatePosition();
            windowManager.addView(floatView, layoutParams);
        }
        showing = true;
        // CountdownTask2 runs directly, not posted, so its first update happens inside this call.
        new CountdownTask2(this, leftSeconds).run();
    }

    /**
     * Gravity 1, 2, 3 is left, center, right across and top, center, bottom down; the offsets move
     * the window from there. Without a valid gravity on both axes it sits at the top left.
     */
    public void updatePosition() {
        AASConfig config = AntiAddiction.getInstance().getConfig();
        // The validity check guards the array lookups below, where a code outside 1 to 3 would
        // index out of range.
        if (config.isFloatGravityValid()) {
            int[] horizontal = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
            int[] vertical = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
            // The codes are 1-based: e.g. x gravity 3 and y gravity 1 pick RIGHT | TOP, and the
            // offsets then move the window in from the right edge and down from the top.
            layoutParams.gravity = horizontal[config.getFloatXGravity() - 1] | vertical[config.getFloatYGravity() - 1];
            layoutParams.x = config.getFloatXOffset();
            layoutParams.y = config.getFloatYOffset();
        } else {
            // The fallback also drops any configured offsets, so the window sits exactly in the
            // top left corner.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = 0;
        }
    }

    public static int getScreenWidth(Activity activity) {
        // Pixel size from the current display metrics, which change with orientation.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
