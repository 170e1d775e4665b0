/*
 * Callback contract for the lifecycle events that ApiEventManager forwards from a platform's
 * callback activity, with that activity passed to each one.
 */
package com.netease.mpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface ApiEventListener {
    void onActivityCreate(Activity activity, Bundle bundle);
    void onActivityStart(Activity activity);
    void onActivityNewIntent(Activity activity, Intent intent);
    void onActivityDestroy(Activity activity);
}
