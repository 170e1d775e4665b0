/*
 * Base listener whose four activity hooks are empty, so a subclass overrides only the events it
 * needs.
 */
package com.netease.mpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An ApiEventListener that ignores every call it does not override.
 */
public abstract class AbstractApiEventListener implements ApiEventListener {
    @Override
    public void onActivityCreate(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }
}
