/*
 * Callback activity for Platform.DOUYIN that forwards its create, start, new-intent and destroy
 * events to the DOUYIN listeners held by ApiEventManager. Each override calls the superclass
 * first, so listeners receive an activity whose own handling of that event has already run.
 * onCreate also passes the saved state, and onNewIntent passes the incoming Intent.
 */
package com.netease.mpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DouYinApiActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiEventManager.getInstance().dispatchOnActivityCreate(Platform.DOUYIN, this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApiEventManager.getInstance().dispatchOnActivityStart(Platform.DOUYIN, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ApiEventManager.getInstance().dispatchOnActivityNewIntent(Platform.DOUYIN, this, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiEventManager.getInstance().dispatchOnActivityDestroy(Platform.DOUYIN, this);
    }
}
