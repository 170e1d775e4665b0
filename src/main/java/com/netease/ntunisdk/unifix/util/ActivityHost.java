/*
 * Contract for an object that holds an Activity and reports its lifecycle state.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

public interface ActivityHost {
    Activity getActivity();
    void setActivity(Activity activity);

    boolean isAlive();
    boolean isFinishing();
    void release();
}
