/*
 * Single-method callback that receives an activity when a change is reported.
 */
package com.netease.mpay;

import android.app.Activity;

public interface ActivityObserver {
    void onActivityChanged(Activity activity);
}
