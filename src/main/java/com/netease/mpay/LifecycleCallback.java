/*
 * Single-method hook that is called with an activity once it has been created.
 */
package com.netease.mpay;

import android.app.Activity;

public interface LifecycleCallback {
    void onActivityCreated(Activity activity);
}
