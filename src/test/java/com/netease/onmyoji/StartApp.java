package com.netease.onmyoji;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the Application of the manifest, then its launcher activity; prints the
 * screen's texts and the log, then hands each JSON line of the file named by -Dcalls to
 * SdkMgr.getInst().ntExtendFunc and prints what the game hears. -Dwait: seconds to wait per line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        final List<String> heard = new ArrayList<>();
        SdkMgr.setGameCallback((name, data) -> {
            System.out.println("GAME <- " + name + " " + data);
            heard.add(name);
        });
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + app.getClass().getName());
        // The servers that the jobs call (the pay server on the config's fixed port, for the game's
        // calls only); Robolectric's device has no Android id of its own.
        standin.CanaryServer.start();
        if (!System.getProperty("calls", "").isEmpty()) {
            standin.PayServer.startFromConfig(app);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Activity activity;
        if (info != null) {
            launch.setClassName(app, info.activityInfo.name);
            System.out.println("LAUNCHER " + info.activityInfo.name);
            activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        } else {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        settle(2);
        if (SdkMgr.getInst() == null) {
            // The launcher did not boot the plug-in host: the game does.
            SdkMgr.init(activity);
            SdkMgr.getInst().ntInit((OnFinishInitListener) code -> System.out.println("GAME <- ntInit " + code));
            settle(2);
        }
        System.out.println("SCREEN");
        printTexts(activity.getWindow().getDecorView(), "  ");
        assertNotNull(SdkMgr.getInst());
        String calls = System.getProperty("calls", "");
        if (!calls.isEmpty()) {
            int wait = Integer.getInteger("wait", 3);
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("GAME -> " + line);
                SdkMgr.getInst().ntExtendFunc(line.trim());
                settle(wait);
            }
            System.out.println("SCREEN");
            printTexts(activity.getWindow().getDecorView(), "  ");
        }
    }

    /** Runs the main looper, its clock with the real one, while background work posts to it; starts the activities that the app starts. */
    private static void settle(int seconds) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000L;
        while (last < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("STARTED " + started.getComponent().getClassName());
                try {
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                } catch (ClassNotFoundException e) {
                    System.out.println("  not in the app: " + e.getMessage());
                }
            }
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
