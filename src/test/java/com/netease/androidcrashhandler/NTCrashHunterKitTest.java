/*
 * Drives the crash kit end to end. The test installs a recording default handler, binds a
 * condition, sets a param, and starts hunting. It then passes an exception to whatever default
 * handler is installed afterwards and opens the single Java-crash zip in the upload folder. The
 * zip must hold an .aci file with the exception text and a crashhunter.param JSON with the param
 * and condition. The earlier handler must still receive the same throwable.
 */
package com.netease.androidcrashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.init.InitProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class NTCrashHunterKitTest {

    @Test
    public void anUncaughtExceptionLeavesAJavaCrashZipAndReachesTheOldHandler() throws Exception {
        // The JVM-wide default handler is saved and put back in finally, so the recording handler
        // does not outlive this test.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> old = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> old.add(e));
        try {
            NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
            // a new process's kit, not hunting yet (Robolectric keeps statics between test classes, and the launcher starts it)
            Field hunting = NTCrashHunterKit.class.getDeclaredField("mHunting");
            hunting.setAccessible(true);
            hunting.setBoolean(kit, false);
            // The condition is bound before init and the param is set after it; both must reach
            // the zip.
            kit.safelyBindCondition("unifix_v", "1.2");
            kit.init(RuntimeEnvironment.getApplication());
            kit.setParam("appkey", "k1");
            kit.startHuntingCrash();
            IllegalStateException boom = new IllegalStateException("boom");
            // Calls the handler directly instead of throwing, so the test thread survives to check
            // the results.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // assertSame requires the very throwable object, not a wrapper, to be passed on.
            assertSame(boom, old.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // Only files with the Java-crash prefix are counted; exactly one means the crash was
        // written once.
        File[] zips = new File(InitProxy.sUploadFilePath).listFiles((d, n) -> n.startsWith("ANDROID_JAVA_EXCEPTION_JAVA_CRASH_"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            String aci = null;
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().endsWith(".aci")) {
                    // The \A delimiter makes next() return the whole entry as one token.
                    aci = new Scanner(zip.getInputStream(e)).useDelimiter("\\A").next();
                }
            }
            assertTrue(aci, aci.contains("IllegalStateException: boom"));
            JSONObject param = new JSONObject(new Scanner(zip.getInputStream(zip.getEntry("crashhunter.param"))).useDelimiter("\\A").next());
            assertEquals("k1", param.getJSONObject("params").getString("appkey"));
            assertEquals("1.2", param.getJSONObject("conditions").getString("unifix_v"));
        }
    }
}
