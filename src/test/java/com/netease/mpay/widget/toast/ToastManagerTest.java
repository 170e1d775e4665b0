/*
 * Checks that ToastManager shows queued toasts one after another, in an overlay on the decor view
 * of the activity the ActivityTracker reports as current. It also checks that a toast already
 * showing moves when a new activity comes up. text builds content whose view is a single TextView,
 * and shown finds it by looking for a decor child that wraps exactly one TextView. Time moves only
 * through the paused main looper, so every delay in the sequence is simulated.
 */
package com.netease.mpay.widget.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.widget.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToastManagerTest {
    private static ToastContent text(final Activity activity, final String s) {
        return new ToastContent() {
            @Override
            public View getContentView() {
                TextView v = new TextView(activity);
                v.setText(s);
                return v;
            }

            @Override
            public int getTopMargin() {
                return 40;
            }

            @Override
            public int getLeftMargin() {
                return 0;
            }
        };
    }

    /**
     * Returns the first direct decor child that is a ViewGroup holding exactly one TextView, or
     * null if there is none. Decor children with more than one view or a non-text view are passed
     * over.
     */
    private static TextView shown(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 1
                    && ((ViewGroup) child).getChildAt(0) instanceof TextView) {
                return (TextView) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void toastsShowInTurnOnTheTopActivityAndFollowItsSwitch() throws Exception {
        // A new process: the tracker follows no application yet.
        Field tracking = ActivityTracker.class.getDeclaredField("tracking");
        // Clearing the private tracking flag through reflection resets the singleton, so the track
        // call below starts it following this test's activities.
        tracking.setAccessible(true);
        tracking.set(ActivityTracker.getInstance(), false);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityTracker.getInstance().track(first.get(), true);
        ToastManager toasts = new ToastManager(first.get());
        toasts.show(text(first.get(), "one"));
        toasts.show(text(first.get(), "two"));

        // After 300 ms only the first toast is up, and the second waits its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("one", shown(first.get()).getText().toString());

        // Creating a second activity makes it the current one. The toast still showing is expected
        // to leave the first window and appear in the second.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(shown(first.get()));
        assertEquals("one", shown(second).getText().toString());

        // 3300 ms later the first toast has ended and the second has taken its place on the
        // current activity. Another 3300 ms clears it and leaves nothing shown, while the tracker
        // still has a current activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertEquals("two", shown(second).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertNull(shown(second));
        assertNotNull(ActivityTracker.getInstance().getCurrentActivity());
    }
}
