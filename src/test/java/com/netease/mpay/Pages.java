/*
 * Test helpers that move through the module's pages the way a device would. open builds the
 * activity another activity started, await and wait drive the main looper, texts and click walk
 * the visible view tree, and result reads what a finishing page sent back. Posted work runs only
 * when these helpers idle the main looper, so callers rely on them for it.
 */
package com.netease.mpay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.intent.ActivityResultData;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The module's pages as a user sees them (tests' helper). */
public final class Pages {
    private Pages() {
    }

    /** Opens the page that the activity started next, as the device would. */
    public static Activity open(Activity from) throws Exception {
        // Drops any pending for-result record so it does not remain for later checks; the intent
        // itself is read from the started-activities queue.
        shadowOf(from).getNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a clear message when nothing was started, instead of a NullPointerException
        // below.
        assertNotNull("no page started", intent);
        return open(intent);
    }

    public static Activity open(Intent intent) throws Exception {
        // Loads the class named by the intent's explicit component; an intent without a component
        // throws here, and a non-Activity class fails asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the page through create, start and resume with this intent, so it sees the
        // extras it was launched with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper while background work posts to it, until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 10 ms, about 20 seconds; each round idles the main looper so
        // results posted from background threads are delivered.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more so a condition that became true in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the page's clock run on. */
    public static void wait(int seconds) {
        // Advances the main looper's clock, running tasks delayed by up to that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The texts that the page shows. */
    public static List<String> texts(Activity page) {
        List<String> texts = new ArrayList<>();
        collect(page.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Presses the shown view with this text. */
    public static void click(Activity page, String text) {
        List<View> found = new ArrayList<>();
        // Views are gathered only for a non-null text; with null the list stays empty and the
        // method ends in the AssertionError.
        collect(page.getWindow().getDecorView(), new ArrayList<>(), text == null ? null : found);
        for (View view : found) {
            // The first visible TextView with exactly this text, in depth-first order, is pressed;
            // performClick must report a handled click, and the looper then runs what the click
            // posted.
            if (text.equals(((TextView) view).getText().toString())) {
                assertTrue(view.performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(page));
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        // A view that is not VISIBLE hides its whole subtree: neither its text nor its children
        // are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text count, which includes buttons since they extend
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) {
                views.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }

    /** What the page sent back when it finished. */
    public static ActivityResultData result(Activity page) {
        assertTrue(page.isFinishing());
        // Turns the code and data given to setResult into the module's typed result, such as
        // LoginResult or CancelResult as other tests cast it.
        return ActivityResultData.from(shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
