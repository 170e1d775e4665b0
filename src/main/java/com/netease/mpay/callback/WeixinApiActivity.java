/*
 * Callback activity for Platform.WECHAT that forwards its create, start, new-intent and destroy
 * events to the WECHAT listeners held by ApiEventManager. Each override calls the superclass
 * first, so listeners receive an activity whose own handling of that event has already run.
 * onCreate also passes the saved state, and onNewIntent passes the incoming Intent.
 */
package com.netease.mpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WeixinApiActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiEventManager.getInstance().dispatchOnActivityCreate(Platform.WECHAT, this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApiEventManager.getInstance().dispatchOnActivityStart(Platform.WECHAT, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ApiEventManager.getInstance().dispatchOnActivityNewIntent(Platform.WECHAT, this, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiEventManager.getInstance().dispatchOnActivityDestroy(Platform.WECHAT, this);
    }
}
