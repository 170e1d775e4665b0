/*
 * Checks that a platform's callback activity forwards its lifecycle events to the listeners
 * registered by class name for that platform. A class name that cannot be loaded is expected to be
 * skipped, and WeixinApiActivity must not call DOUYIN listeners, so calls ends with just the two
 * DouYin events.
 */
package com.netease.mpay.callback;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiEventManagerTest {
    /**
     * Static because the manager creates ShareListener itself from its class name, so the test
     * cannot hand it this list.
     */
    static final List<String> calls = new ArrayList<>();

    /** A listener of another module, registered by its class name. */
    public static class ShareListener extends AbstractApiEventListener {
        @Override
        public void onActivityCreate(Activity activity, Bundle bundle) {
            calls.add("create " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityNewIntent(Activity activity, Intent intent) {
            calls.add("newIntent " + intent.getAction());
        }
    }

    @Test
    public void thePlatformsCallbackActivityRelaysToItsListeners() {
        ApiEventManager.getInstance().clearListeners(Platform.DOUYIN);
        ApiEventManager.getInstance().registerListener(Platform.DOUYIN, ShareListener.class.getName());
        ApiEventManager.getInstance().registerListener(Platform.DOUYIN, "com.example.Missing");
        ActivityController<DouYinApiActivity> douyin = Robolectric.buildActivity(DouYinApiActivity.class).setup();
        // destroy adds nothing, since ShareListener records only create and new-intent events.
        douyin.newIntent(new Intent("share")).destroy();
        Robolectric.buildActivity(WeixinApiActivity.class).setup();
        assertEquals("[create DouYinApiActivity, newIntent share]", calls.toString());
    }
}
