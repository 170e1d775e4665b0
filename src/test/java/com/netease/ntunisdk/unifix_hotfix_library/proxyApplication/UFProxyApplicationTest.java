/*
 * Tests the start through the manifest's UFProxyApplication, the application that Robolectric
 * created for this test. start imitates a later start in a new process: it resets the process
 * statics, then attaches a fresh proxy to the existing base context, which runs the hotfix load
 * and the launch recorder again. The tests check that HostApplication replaces the proxy, that
 * each launch's lifetime is stored in the recorder's preferences and read back at the next start,
 * and that a cleanup marker wipes the hotfix data.
 */
package com.netease.ntunisdk.unifix_hotfix_library.proxyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.ntunisdk.base.HostApplication;
import com.netease.ntunisdk.unifix_hotfix_library.HotfixFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * The app's start: the manifest's UFProxyApplication loads the hotfix and starts the original
 * Application named by UNIFIX_APPLICATION_CLASS_NAME.
 */
@RunWith(RobolectricTestRunner.class)
public class UFProxyApplicationTest {
    private final Application proxy = RuntimeEnvironment.getApplication();

    /** Another start in a new process of the same app. */
    private void start() {
        HotfixFixture.newProcess();
        // A new proxy instance each time, because attachBaseContext is where the proxy does its
        // start work.
        new UFProxyApplication().attachBaseContext(proxy.getBaseContext());
    }

    private SharedPreferences records() {
        return proxy.getSharedPreferences(AppTimeRecorder.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Polls until CNT equals count and the newest record, RECORD_(count - 1), reaches atLeastMs,
     * or until 20 seconds of real time pass. It does not fail on a timeout; the assertions that
     * follow do. For example, awaitRecord(1, 50) waits for one record of at least 50 ms.
     */
    private void awaitRecord(int count, int atLeastMs) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!(records().getInt("CNT", 0) == count && records().getInt("RECORD_" + (count - 1), 0) >= atLeastMs)
                && System.currentTimeMillis() < end) {
            // the recorder's thread runs on the looper clock
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // The sleep lets the recorder's own thread run between the clock steps.
            Thread.sleep(10);
        }
    }

    @Test
    public void startsTheOriginalApplicationInItsPlace() {
        assertTrue(proxy instanceof UFProxyApplication);
        // The platform's current application and the proxy's application context are both the
        // HostApplication instance, and its ApplicationInfo names that class.
        Application original = ActivityThread.currentApplication();
        assertTrue(original instanceof HostApplication);
        assertSame(original, proxy.getApplicationContext());
        assertEquals(HostApplication.class.getName(), original.getApplicationInfo().className);
    }

    @Test
    public void recordsHowLongEachLaunchLivedAndReadsThemBackAtTheNextStart() throws Exception {
        HotfixFixture.newProcess();
        // Clearing the preferences makes the first start's record land at RECORD_0 with CNT 1.
        records().edit().clear().commit();
        start();
        awaitRecord(1, 50);
        // Stopping the recorder here keeps RECORD_0 from growing after it is read.
        HotfixFixture.newProcess();
        int lived = records().getInt("RECORD_0", 0);
        assertTrue(lived >= 50);

        start();
        awaitRecord(2, 0);
        // Any lifetime fits, because the check is that the second start's recorder reports the
        // first launch's stored lifetime as its first record.
        assertEquals(lived, AppTimeRecorder.getInstance(null).getRecords()[0]);
    }

    @Test
    public void cleanupMarkerClearsTheHotfixDataAtTheNextStart() throws Exception {
        File patch = new File(proxy.getDir("uf", Context.MODE_PRIVATE), "unifixApkConfig.info");
        File soDir = new File(proxy.getDir("so_uf", Context.MODE_PRIVATE), "so_ver_a");
        File marker = new File(proxy.getDir("uf_data", Context.MODE_PRIVATE), "cleanup");
        // createNewFile returns false for a file that already exists, so all three must be created
        // fresh for the assertion to hold.
        assertTrue(patch.createNewFile() && soDir.mkdirs() && marker.createNewFile());
        // The test also expects the start to clear this isReset flag.
        proxy.getSharedPreferences("uniFixSp4Test", Context.MODE_PRIVATE).edit().putBoolean("isReset", true).commit();

        start();
        assertFalse(patch.exists());
        assertFalse(soDir.exists());
        assertFalse(marker.exists());
        assertFalse(proxy.getSharedPreferences("uniFixSp4Test", Context.MODE_PRIVATE).getBoolean("isReset", false));
    }
}
