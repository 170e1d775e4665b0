/*
 * Checks that a package-added broadcast launches the game named in an earlier wbDownload call. The
 * activity is created, handed to SdkMgr and resumed; the extend call names the package to watch,
 * and the package manager gets a launcher activity for it. A broadcast for another package starts
 * nothing. While the activity is in front the game starts at once. While the activity is stopped,
 * the launch is held until it starts again.
 */
package com.netease.ntunisdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastReceiverTest {
    private static final String GAME = "com.example.game";

    @Test
    public void theInstalledPackageIsLaunchedAtOnceInFrontOrWhenTheAppComesBack() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        SdkMgr.init(activity);
        controller.start().resume();
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"webview_orbit\",\"methodId\":\"wbDownload\",\"executeJson\":\"{}\","
                + "\"installPackageName\":\"" + GAME + "\"}");
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The MAIN/LAUNCHER filter lets a launch intent for the package resolve to main, the
        // component the asserts expect.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // Drops starts recorded so far, so later getNextStartedActivity calls see only launches
        // caused by the broadcasts.
        shadowOf(activity).clearNextStartedActivities();

        installed(activity, "com.example.other");
        assertNull(shadowOf(activity).getNextStartedActivity());
        installed(activity, GAME);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        controller.pause().stop();
        // The broadcast arrives while the activity is stopped, so no start is recorded until
        // controller.start().
        installed(activity, GAME);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.start();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * Sends ACTION_PACKAGE_ADDED with a "package:" data URI, then runs the main looper so
     * receivers have handled it before the caller asserts.
     */
    private static void installed(Activity activity, String pkg) {
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
