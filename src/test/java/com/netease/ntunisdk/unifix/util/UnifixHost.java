/*
 * Plays the game's side for the update tests and resets the shared static state that one test
 * would otherwise leave for the next. The constructor sets up free disk space, starts the SDK on a
 * new Activity and collects every JSON callback in heard. worker() starts a fresh
 * UniFixHandlerThread whose UI handler queues copies of its messages in ui, and next() takes them
 * off in order. waitFor keeps the main looper running while background work finishes. stop() ends
 * a test: it quits the UI thread, cancels downloads and calls newProcess(), which clears the
 * statics back to what a newly started process holds.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.dev.downloader.DownloadManager;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.UniFixHandlerThread;
import com.netease.ntunisdk.unifix.UniFixLiteActivity;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.UniFixUpdateManager;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;
import com.netease.ntunisdk.unifix_hotfix_library.util.CompatibilityRangeReader;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game's side of the update tests: an Activity, the plug-in host made from the app's config
 * (SdkUniFix among its plug-ins), what the game hears from it, and the update's worker thread with
 * a UI handler that keeps the results it is sent.
 */
final class UnifixHost {
    /**
     * Built first, since SdkMgr.init in the constructor needs it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled on the SDK's callback thread and read by tests, so every access locks on the list
     * itself.
     */
    final List<JSONObject> heard = new ArrayList<>();
    /**
     * Unbounded, so the worker never blocks while sending; tests drain it through next().
     */
    final LinkedBlockingQueue<Message> ui = new LinkedBlockingQueue<>();
    private HandlerThread uiThread;
    UniFixHandlerThread worker;

    UnifixHost() {
        // the device's data partition has 4 GB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Called before anything else is set, so leftovers of an earlier test in the same JVM
        // cannot leak into this host.
        newProcess();
        // the address that the IP lookup found (its host cannot be served here)
        ShareFunc.setPropStr("ip", "192.0.2.10");
        SdkMgr.init(activity);
        SdkMgr.setGameCallback((name, data) -> {
            // Callbacks that are not JSON throw here and are dropped, so heard holds only JSON
            // objects.
            try {
                synchronized (heard) {
                    heard.add(new JSONObject(data));
                }
            } catch (Exception notJson) {
                // the host's own answers
            }
        });
    }

    /** The update's worker thread as UniFixBase starts it, its results going to {@link #ui}. */
    UniFixHandlerThread worker() {
        // A looper thread of its own stands in for the game's UI thread, so the worker's results
        // arrive off the main looper.
        uiThread = new HandlerThread("game-ui");
        uiThread.start();
        Handler handler = new Handler(uiThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message once handleMessage returns, so a copy is queued
                // instead of the original.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                ui.add(copy);
            }
        };
        // Clearing the singleton makes getInstance build a new worker instead of one an earlier
        // test already quit.
        UniFixHandlerThread.sInstance = null;
        worker = UniFixHandlerThread.getInstance();
        UniFixBase.mUniFixHandlerThread = worker;
        worker.setUiHandler(handler);
        worker.start();
        // Called after start(), once the thread runs and its handler can be made.
        worker.ensureWorkerHandler();
        return worker;
    }

    /** The next message the worker sends to the UI with this what. */
    Message next(int what) throws InterruptedException {
        // Each poll waits up to 10 seconds; messages with another what are taken off the queue and
        // lost, so a test must ask for them in the order they are sent.
        for (Message m; (m = ui.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.what == what) {
                return m;
            }
        }
        // Reached only when no message at all arrives for 10 seconds.
        throw new AssertionError("no message " + what);
    }

    /** Ends the update's work of a test as the game's exit ends it, so that the next starts anew. */
    void stop() {
        if (uiThread != null) {
            // Null when the test never called worker().
            uiThread.quit();
        }
        try {
            // A download left running would keep writing into the next test's files.
            DownloadManager.process("{\"methodId\":\"downloadcancel\",\"client\":\"unifix\"}", null);
        } catch (Throwable ignored) {
            // nothing was downloading
        }
        newProcess();
    }

    /** What a new process of the app starts with: no update session, nothing cached. */
    static void newProcess() {
        // Ends the current update session before its statics are cleared.
        UniFixBase.getInstance().quit();
        UniFixBase.mUniFixHandlerThread = null;
        // The listed statics hold caches, flags and session counters that outlive a test in the
        // same JVM; each is set back to its start value.
        ShareFunc.reset();
        UniFixLiteActivity.sIsLitePackage = false;
        UniFixPatchActivity.unforcedUpdate = 0;
        UniFixPatchActivity.updateStateListener = null;
        TipDialogRegistry.clearAll();
        FallbackConfig.getInstance().reset();
        FallbackPolicyExecutor.dialogShowing = false;
        FallbackInAppDownloadMarker.cachedScene = 0;
        UniFixUpdateManager.instance = null;
        SoFixManager.setEnabled(true);
        SoFixUtils.setSoFixEnabled(true);
        SoFixUtils.setPendingFlag(false);
        UpdateSessionCounter.getInstance().resetDownloadFail();
        UpdateSessionCounter.getInstance().resetMergeFail();
        StepProgressReporter.enabled = false;
        StepProgressReporter.lastStep = null;
        SoFixUtils.cachedSoUrl = null;
        UniFixDataFiles.cachedBaseApkPath = null;
        UnityTools.cachedIsUnityProject = null;
        CompatibilityRangeReader.clearCache();
        DynamicBgImageUtil.dynamicBgPath = null;
        DynamicBgImageUtil.bgUrl = null;
        DynamicBgImageUtil.soBgUrl = null;
        // the file provider keeps the roots of the data dir it saw first; each test has a data dir of its own
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field means the test setup cannot work, so it fails loudly instead of
            // leaving old roots in place.
            throw new AssertionError(e);
        }
    }

    /** What the game heard with this methodId. */
    List<JSONObject> heard(String methodId) {
        // Returns a copy, so callers can iterate while callbacks keep arriving.
        List<JSONObject> out = new ArrayList<>();
        synchronized (heard) {
            for (JSONObject j : heard) {
                if (methodId.equals(j.optString("methodId"))) {
                    out.add(j);
                }
            }
        }
        return out;
    }

    /** Runs the main looper (its clock following real time) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds, failing with the name of what was awaited.
        long end = System.currentTimeMillis() + 15000;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            // Checked before each sleep, so a condition that never holds fails within about 15
            // seconds plus one 20 ms step.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Moves the paused main looper's clock by the real time that passed, so delayed
            // messages posted there fire as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** A zip of name, content pairs. */
    static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name, content pairs; an odd count throws on the missing content.
            // Calling it on an existing file replaces its contents.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }
}
