/*
 * Listener told, with the activity, of background and foreground changes.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;

public interface ForegroundListener {
    void onBackground(Activity activity);

    void onForeground(Activity activity);
}
