/*
 * Checks the game-thread heartbeat watchdog. The plugin is enabled and started from a
 * HandlerThread named game, which must produce no snapshot while idle. It must produce exactly one
 * SNAPSHOT zip once a posted task blocks that thread for three seconds. The zip must carry a
 * heart_beat stack naming the game thread and the stalled method, a crashhunter.info whose
 * error_type is SNAPSHOT, the project param set on the kit, and a crashhunter.di entry.
 */
package com.netease.androidcrashhandler.gameThreadHeartBeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.init.InitProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class GameThreadHeartBeatManagerTest {

    /**
     * Lists files in InitProxy.sUploadFilePath whose names start with SNAPSHOT_ and end with .zip.
     */
    private static File[] zips() {
        return new File(InitProxy.sUploadFilePath).listFiles((d, n) -> n.startsWith("SNAPSHOT_") && n.endsWith(".zip"));
    }

    /**
     * Blocks the calling thread for 3 s; an interrupt just ends the stall early.
     */
    private static void stall() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {
            // woken early
        }
    }

    @Test
    public void aStalledGameThreadLeavesASnapshotZip() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        NTCrashHunterKit.sharedKit().init(RuntimeEnvironment.getApplication());
        NTCrashHunterKit.sharedKit().setParam("project", "p1");
        HandlerThread game = new HandlerThread("game");
        game.start();
        Handler handler = new Handler(game.getLooper());
        GameThreadHeartBeatManager manager = GameThreadHeartBeatManager.getInstance();
        // Enabling and starting run inside the game thread's looper, so the thread under watch is
        // the one named game, as the heart_beat text later checks.
        handler.post(() -> {
            manager.enablePlugin(1, false, 1);
            manager.startPlugin();
        });
        // 1.5 s with a responsive game thread must not yield a snapshot.
        Thread.sleep(1500);
        assertEquals(0, zips().length);
        handler.post(GameThreadHeartBeatManagerTest::stall);
        // Polls up to 400 × 50 ms = 20 s for the stall to be reported.
        for (int i = 0; i < 400 && zips().length == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, zips().length);

        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(zips()[0])) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                // Heartbeat entries have a varying suffix after heart_beat_, so they are stored
                // under one key.
                String name = e.getName().startsWith("heart_beat_") ? "heart_beat" : e.getName();
                entries.put(name, new Scanner(zip.getInputStream(e)).useDelimiter("\\A").next());
            }
        }
        assertTrue(entries.get("heart_beat"), entries.get("heart_beat").contains("thread: game"));
        assertTrue(entries.get("heart_beat").contains("GameThreadHeartBeatManagerTest.stall"));
        assertEquals("SNAPSHOT", new JSONObject(entries.get("crashhunter.info")).getString("error_type"));
        assertEquals("p1", new JSONObject(entries.get("crashhunter.param")).getJSONObject("params").getString("project"));
        assertTrue(entries.containsKey("crashhunter.di"));
        // quitSafely lets queued messages finish before the looper stops.
        game.quitSafely();
    }
}
