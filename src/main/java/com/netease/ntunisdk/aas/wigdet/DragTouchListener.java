/*
 * Lets the user drag the FloatCountdown's floating view. On touch down it switches the layout to
 * absolute top-left coordinates, keeping the view where it is on screen, and records the finger
 * and window start positions. Each move offsets the window by the finger's travel since the down
 * event, clamps it inside the screen and pushes the new layout to the WindowManager.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public final class DragTouchListener implements View.OnTouchListener {

    public final FloatCountdown window;

    /**
     * These hold the raw touch point and the window position at touch down. Moves are measured
     * from these values rather than step by step, so rounding error does not build up.
     */
    public int startRawX = 0;
    public int startRawY = 0;
    public int startX = 0;
    public int startY = 0;

    public DragTouchListener(FloatCountdown window) {
        this.window = window;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Layout x and y are offsets relative to the gravity, so taking the on-screen
                // location under TOP|LEFT keeps the view in place before dragging starts.
                if (window.layoutParams.gravity != (Gravity.TOP | Gravity.LEFT)) {
                    window.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    int[] location = new int[2];
                    window.floatView.getLocationOnScreen(location);
                    window.layoutParams.x = location[0];
                    window.layoutParams.y = location[1];
                    window.windowManager.updateViewLayout(window.floatView, window.layoutParams);
                }
                startRawX = (int) event.getRawX();
                startRawY = (int) event.getRawY();
                startX = window.layoutParams.x;
                startY = window.layoutParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX()) - startRawX;
                int dy = (int) (event.getRawY()) - startRawY;
                // For example, with a screen width of 1080, a view width of 200, startX 900 and dx
                // 50, the result is min(950, 880) = 880. A negative sum is clamped to 0.
                window.layoutParams.x = Math.min(Math.max(startX + dx, 0),
                    FloatCountdown.getScreenWidth(window.activity) - window.floatView.getWidth());
                window.layoutParams.y = Math.min(Math.max(startY + dy, 0),
                    FloatCountdown.getScreenHeight(window.activity) - window.floatView.getHeight());
                window.windowManager.updateViewLayout(window.floatView, window.layoutParams);
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the move events that follow a down
        // event.
        return true;
    }
}
