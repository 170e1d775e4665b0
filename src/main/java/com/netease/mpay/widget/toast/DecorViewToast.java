/*
 * Shows queued toast views as overlays added to the top activity's decor view, driven by messages
 * on the main looper. enqueue adds content to a bounded queue and scheduleShow starts the chain.
 * The head of the queue stays in it while displayed; each dismiss polls it and shows the next,
 * until the queue is empty and showing drops to false. While a toast is up, an application-wide
 * ActivityWatcher moves it onto a newly resumed activity without resetting its timeout, and clears
 * everything if the owning activity is destroyed.
 */
package com.netease.mpay.widget.toast;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.netease.mpay.Logger2;
import com.netease.mpay.widget.ActivityTracker;
import com.netease.mpay.widget.ViewUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class DecorViewToast extends Handler {

    private static final int MSG_SHOW = 1;

    private static final int MSG_DISMISS = 2;

    private static final int MSG_CANCEL = 3;

    /**
     * Holds at most five entries; the head is the toast on screen, or the next to show.
     */
    private final Queue<ToastContent> queue;

    private final boolean autoDismiss;

    private final boolean touchable;

    /**
     * Set from scheduleShow until the queue drains, a show fails, or cancel or destroy clears it;
     * it stops scheduleShow from starting a second chain.
     */
    private volatile boolean showing;

    /**
     * The overlay now attached and, in activityRef, the activity it sits on; the weak reference
     * does not keep a closed activity alive.
     */
    private volatile FrameLayout container;
    private WeakReference activityRef;
    private ToastContent current;
    /**
     * Time the current toast first appeared; rebuildToast keeps it, so moving between activities
     * does not restart the 3300 ms timeout.
     */
    private long showStartTime;
    /**
     * Registered on the Application at each show, and set to null only when unregistered.
     */
    private ActivityWatcher lifecycleCallbacks;

    public DecorViewToast(boolean autoDismiss, boolean touchable) {
        // Bound to the main looper, so every handled message touches views on the UI thread.
        super(Looper.getMainLooper());
        this.autoDismiss = autoDismiss;
        this.touchable = touchable;
        this.queue = new ArrayBlockingQueue<>(5);
    }

    private void dismissCurrent() {
        Logger2.debug("DecorViewToast: handleDismiss");
        // Removes the head, which is the toast on screen, then chains the next show at once or
        // ends the run.
        queue.poll();
        removeContainer();
        if (!queue.isEmpty()) {
            sendEmptyMessage(MSG_SHOW);
        } else {
            showing = false;
        }
    }

    private void showCurrent() {
        Logger2.debug("DecorViewToast: handleShow");
        // Peek, not poll: the content stays at the head until dismissCurrent removes it.
        final ToastContent content = queue.peek();
        if (content == null) {
            showing = false;
            return;
        }
        Activity activity = getTopActivity();
        // With no live activity the run ends, but the content stays queued for the next
        // scheduleShow.
        if (activity == null) {
            showing = false;
            return;
        }
        final View view = loadContent(content);
        // Content that cannot build its view is dropped and the next entry is tried immediately.
        if (view == null) {
            queue.poll();
            if (!queue.isEmpty()) {
                sendEmptyMessage(MSG_SHOW);
            } else {
                showing = false;
            }
            return;
        }
        FrameLayout toastContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams contentParams = buildGravityParams(content);
        toastContainer.addView(view, contentParams);
        FrameLayout.LayoutParams containerParams = createFullScreenParams();
        toastContainer.setKeepScreenOn(true);
        // A non-clickable, non-focusable container does not consume touches meant for the activity
        // below.
        if (!DecorViewToast.this.touchable) {
            toastContainer.setClickable(false);
            toastContainer.setFocusable(false);
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        try {
            decor.addView(toastContainer, containerParams);
            Animation fadeIn = createFadeInAnimation();
            toastContainer.startAnimation(fadeIn);
            Logger2.debug("DecorViewToast: addView: activity=" + activity.getClass().getSimpleName());
        } catch (Throwable th) {
            // A failed attach ends the run, but the content stays at the head of the queue.
            Logger2.error(th);
            showing = false;
            return;
        }
        // State is recorded only after a successful attach; removeContainer and the watcher rely
        // on these fields.
        container = toastContainer;
        activityRef = new WeakReference(activity);
        current = content;
        showStartTime = System.currentTimeMillis();
        registerCallbacks(activity);

        if (autoDismiss) {
            // This message is what advances the queue, so without autoDismiss a toast stays until
            // cancel or destroy.
            sendEmptyMessageDelayed(MSG_DISMISS, 3300);
        }
    }

    private void removeContainer() {
        View c = container;
        Reference ref = activityRef;
        // The activity is read before the fields are cleared so its Application can unregister the
        // watcher; if it has already been collected, unregistering is skipped.
        Activity owningActivity = ref != null ? (Activity) ref.get() : null;
        if (c != null) {
            try {
                // Hidden first, then detached from its parent; errors are only logged so the
                // fields below are still reset.
                c.setVisibility(View.GONE);
                ViewParent parent = c.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(c);
                }
            } catch (Throwable th) {
                Logger2.error(th);
            }
        }
        unregisterCallbacks(owningActivity);
        container = null;
        activityRef = null;
        current = null;
    }

    @Override
    public void handleMessage(Message msg) {
        // Show, dismiss and cancel work all runs here, on the main thread.
        switch (msg.what) {
            case MSG_SHOW:
                showCurrent();
                break;
            case MSG_DISMISS:
                dismissCurrent();
                break;
            case MSG_CANCEL:
                clearAll();
                break;
        }
    }

    public void scheduleShow() {
        // Setting showing before the 300 ms delayed post means calls made while a toast is up only
        // add to the queue, and dismissCurrent shows them in turn.
        if (!showing) {
            showing = true;
            sendEmptyMessageDelayed(DecorViewToast.MSG_SHOW, 300);
        }
    }

    private void unregisterCallbacks(Activity activity) {
        // Needs a non-null activity to reach its Application; otherwise the watcher reference is
        // kept.
        if (lifecycleCallbacks != null && activity != null) {
            Application app = activity.getApplication();
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            lifecycleCallbacks = null;
        }
    }

    private Activity getTopActivity() {
        // Returns null when ViewUtils.isFinished reports the tracked activity as finished.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (ViewUtils.isFinished(activity)) {
            return null;
        }
        return activity;
    }

    private void clearAll() {
        Logger2.debug("DecorViewToast: handleCancel");
        // The pending dismiss is removed so it cannot fire after the teardown.
        removeMessages(MSG_DISMISS);
        showing = false;
        queue.clear();
        removeContainer();
    }

    public void cancel() {
        // Only acts while showing; otherwise queued content is left in place. The teardown itself
        // runs when MSG_CANCEL is handled.
        if (showing) {
            showing = false;
            sendEmptyMessage(MSG_CANCEL);
        }
    }


    private void registerCallbacks(Activity activity) {
        Application app = activity.getApplication();
        if (app == null) {
            return;
        }
        // Reuses an existing watcher; the Application reports resume and destroy for every
        // activity to it.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new ActivityWatcher();
        }
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Returns null when getContentView throws, so callers treat a throwing content like one with
     * no view.
     */
    private static View loadContent(ToastContent content) {
        View view = null;
        try {
            view = content.getContentView();
        } catch (Throwable th) {
            Logger2.error(th);
        }
        return view;
    }

    public void enqueue(ToastContent content) {
        // When full, the oldest entry is dropped to make room: with five queued, a sixth evicts
        // the head and is appended.
        if (!queue.offer(content)) {
            queue.poll();
            queue.offer(content);
        }
    }

    private static FrameLayout.LayoutParams createFullScreenParams() {
        // -1 is MATCH_PARENT in both directions, so the container spans the whole decor view.
        return new FrameLayout.LayoutParams(-1, -1);
    }

    private static Animation createFadeInAnimation() {
        // 300 ms fade from transparent to opaque.
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(300);
        return anim;
    }

    /**
     * Moves the visible toast to newActivity by detaching the old container and building a new one
     * from the same content. The watcher is not re-registered because it is attached to the
     * Application, not to an activity.
     */
    private void rebuildToast(Activity newActivity) {
        if (!showing || current == null) {
            return;
        }
        Reference ref = activityRef;
        Activity oldActivity = ref != null ? (Activity) ref.get() : null;
        // 同一 Activity 不重复重建
        if (oldActivity == newActivity) {
            return;
        }
        Logger2.debug("DecorViewToast: rebuildToast: " + (oldActivity != null ? oldActivity.getClass().getSimpleName() : "null") + " -> " + newActivity.getClass().getSimpleName());
        View c = container;
        if (c != null) {
            try {
                c.setVisibility(View.GONE);
                ViewParent parent = c.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(c);
                }
            } catch (Throwable th) {
                Logger2.error(th);
            }
        }
        // 在新 Activity 上重建 Toast 视图
        final View view = loadContent(current);
        // With no view the toast ends here, without polling the queue or showing the next entry.
        if (view == null) {
            Logger2.debug("DecorViewToast: rebuildToast: getContent null, dismiss");
            removeMessages(MSG_DISMISS);
            showing = false;
            unregisterCallbacks(oldActivity);
            container = null;
            activityRef = null;
            current = null;
            return;
        }
        FrameLayout toastContainer = new FrameLayout(newActivity);
        FrameLayout.LayoutParams contentParams = buildGravityParams(current);
        toastContainer.addView(view, contentParams);
        FrameLayout.LayoutParams containerParams = createFullScreenParams();
        toastContainer.setKeepScreenOn(true);
        if (!DecorViewToast.this.touchable) {
            toastContainer.setClickable(false);
            toastContainer.setFocusable(false);
        }
        try {
            ViewGroup decor = (ViewGroup) newActivity.getWindow().getDecorView();
            decor.addView(toastContainer, containerParams);
            Animation fadeIn = createFadeInAnimation();
            toastContainer.startAnimation(fadeIn);
        } catch (Throwable th) {
            Logger2.error(th);
            // A failed attach resets the state the same way, leaving the content at the head of
            // the queue.
            removeMessages(MSG_DISMISS);
            showing = false;
            unregisterCallbacks(oldActivity);
            container = null;
            activityRef = null;
            current = null;
            return;
        }
        container = toastContainer;
        activityRef = new WeakReference(newActivity);

        // 超时检查
        removeMessages(MSG_DISMISS);
        if (autoDismiss) {
            // Rescheduled from the original start: a toast shown 1000 ms ago is dismissed in 2300
            // ms; at 3300 ms or more, it is dismissed at once.
            long elapsed = System.currentTimeMillis() - showStartTime;
            long remaining = 3300 - elapsed;
            if (remaining > 0) {
                sendEmptyMessageDelayed(MSG_DISMISS, remaining);
            } else {
                sendEmptyMessage(MSG_DISMISS);
            }
        }
    }

    private static FrameLayout.LayoutParams buildGravityParams(ToastContent content) {
        // The content wraps its size (-2 is WRAP_CONTENT) and uses its margins, in pixels, only
        // where they are non-zero.
        int topMargin = content.getTopMargin();
        int leftMargin = content.getLeftMargin();
        int gravity = computeGravity(topMargin, leftMargin);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, gravity);
        if (topMargin != 0) {
            params.topMargin = topMargin;
        }
        if (leftMargin != 0) {
            params.leftMargin = leftMargin;
        }
        return params;
    }


    private static int computeGravity(int topMargin, int leftMargin) {
        // A zero margin centers on that axis: top 120 with left 0 gives CENTER_HORIZONTAL|TOP, 120
        // px down; with both non-zero, NO_GRAVITY places it by its margins from the top-left.
        if (topMargin == 0 && leftMargin == 0) {
            return Gravity.CENTER;
        } else if (leftMargin == 0) {
            return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (topMargin == 0) {
            return Gravity.LEFT | Gravity.CENTER_VERTICAL;
        } else {
            return Gravity.NO_GRAVITY;
        }
    }



    /**
     * Only resume and destroy events are acted on.
     */
    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Reference ref = activityRef;
            Activity oldActivity = ref != null ? (Activity) ref.get() : null;
            // Activity 切换时重建 Toast
            if (showing && current != null && oldActivity != activity) {
                // A finished activity is never used as the new host.
                if (!ViewUtils.isFinished(activity)) {
                    rebuildToast(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Reference ref = activityRef;
            Activity activeActivity = ref != null ? (Activity) ref.get() : null;
            // Only the activity holding the toast matters; its destruction discards the whole
            // queue, not just the current toast, and no next show is scheduled.
            if (activeActivity == activity) {
                removeMessages(MSG_DISMISS);
                View c = container;
                if (c != null) {
                    try {
                        c.setVisibility(View.GONE);
                        ViewParent parent = c.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(c);
                        }
                    } catch (Throwable th) {
                        Logger2.error(th);
                    }
                }
                unregisterCallbacks(activity);
                container = null;
                activityRef = null;
                current = null;
                showing = false;
                queue.clear();
            }
        }
    }
}
