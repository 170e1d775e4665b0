/*
 * Sends toast requests to the main thread through one static Handler and one static DecorViewToast
 * shared by all instances, which auto-dismisses and is not touchable. The constructor posts the
 * one-time creation; show posts enqueue plus scheduleShow. Both go through the same main-thread
 * queue in order, so each show runs after its instance's creation post.
 */
package com.netease.mpay.widget.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ToastManager {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static DecorViewToast current;

    public ToastManager(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                if (current == null) {
                    current = new DecorViewToast(true, false);
                }
            }
        });
    }

    public void show(final ToastContent content) {
        post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.enqueue(content);
                    current.scheduleShow();
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
