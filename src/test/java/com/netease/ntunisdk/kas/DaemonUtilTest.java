/*
 * Tests DaemonUtil, which runs DaemonService in the foreground with a notification and stops it
 * again. setUp resets its statics by reflection. runService plays the system's part by creating
 * the service from the pending start request, so each test decides when the service really exists.
 * The cases are the delayed start once every activity has stopped, opting out through
 * kas_data_sync meta-data, a stop that comes while the foreground start is pending, and the idle
 * timer.
 */
package com.netease.ntunisdk.kas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DaemonUtilTest {
    private Application app;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        // DaemonUtil keeps its state in statics: start every test from a fresh process.
        for (String f : new String[] {"ctxRef", "idleTimer", "startRunnable", "mainHandler"}) {
            // Object statics go back to null and flags to false, and the counters are set before
            // the activity is built, so no state carries over from an earlier test.
            ReflectionHelpers.setStaticField(DaemonUtil.class, f, null);
        }
        for (String f : new String[] {"enable", "didCallService", "destroyed", "serviceReady", "foregroundStartPending",
                "stopAfterForeground"}) {
            ReflectionHelpers.setStaticField(DaemonUtil.class, f, false);
        }
        ReflectionHelpers.setStaticField(DaemonUtil.class, "layerCnt", 1);
        ReflectionHelpers.setStaticField(DaemonUtil.class, "isFirstLifecycle", true);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The system's part: creates the service that was asked for. */
    private DaemonService runService() {
        // Takes the oldest pending start request; if none was made the intent is null and the next
        // line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), intent.getComponent().getClassName());
        // Creating the service and delivering one start command with startId 1 is what the system
        // would do for the request.
        return Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void runsInTheForegroundWhileEveryActivityIsStopped() {
        // init reports true when enabled and asks for POST_NOTIFICATIONS, which the foreground
        // notification needs on newer Android versions.
        assertTrue(DaemonUtil.init(controller.get()));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause().stop();
        // No start 100 ms after the stop but one by 250 ms, so the start waits out a delay between
        // those times after the last activity stops.
        idle(100);
        assertNull(shadowOf(app).peekNextStartedService());
        idle(150);
        DaemonService service = runService();

        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification uses channel "orbit-kas", and that channel must also exist in the
        // NotificationManager.
        assertEquals("orbit-kas", n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("orbit-kas"));
        ShadowNotification sn = shadowOf(n);
        assertEquals("Game is running", sn.getContentTitle());
        assertEquals("Tap to go back to the game.", sn.getContentText());
        // Tapping the notification opens ComebackActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ComebackActivity.class.getName(), tap.getComponent().getClassName());

        // Bringing the activity back must ask for the service to stop.
        controller.restart();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(DaemonService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void kasDataSyncZeroDisablesIt() {
        Bundle meta = new Bundle();
        meta.putInt("kas_data_sync", 0);
        // Writes meta-data into the app's package info so init reads kas_data_sync as 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertFalse(DaemonUtil.init(controller.get()));
        controller.pause().stop();
        // Even 1.5 s after the stop, well past the delay seen in the first test, no service was
        // requested.
        idle(1500);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aStopDuringTheForegroundStartWaitsForTheService() {
        // MODE_IMMEDIATE requests the service at once, and the stop follows before the service has
        // been created.
        DaemonUtil.init(controller.get(), DaemonUtil.MODE_IMMEDIATE);
        DaemonUtil.stop(app);
        // No stop is sent while the foreground start is pending; the stop arrives only after
        // runService has created the service.
        assertNull(shadowOf(app).getNextStoppedService());
        runService();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void theIdleTimerStopsTheServiceUnlessEnded() {
        DaemonUtil.init(controller.get(), DaemonUtil.MODE_IMMEDIATE);
        runService();
        // The idles show the timeout of 30 counts in seconds: 20 s does not fire it. endIdleTimer
        // cancels it, so another 20 s passes without a stop. A fresh timer then stops the service
        // after 30 s.
        DaemonUtil.setIdleTimeout(30);
        DaemonUtil.startIdleTimer();
        idle(20_000);
        DaemonUtil.endIdleTimer();
        idle(20_000);
        assertNull(shadowOf(app).getNextStoppedService());
        DaemonUtil.startIdleTimer();
        idle(30_000);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
