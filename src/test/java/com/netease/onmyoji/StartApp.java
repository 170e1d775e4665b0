package com.netease.onmyoji;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        // Server stand-ins that the jobs need: the download server (the files of the working dir)
        // at orbit-files.example:18400 (.ci/hosts); the device's package installer.
        FileServer files = new FileServer(new File("."), 18400);
        packageInstaller(app);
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
                // "${files}" in a call is the app's external files dir
                line = line.replace("${files}", String.valueOf(activity.getExternalFilesDir(null)));
                System.out.println("GAME -> " + line);
                SdkMgr.getInst().ntExtendFunc(line.trim());
                settle(wait);
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("STARTED " + started);
                }
            }
            System.out.println("SCREEN");
            printTexts(activity.getWindow().getDecorView(), "  ");
        }
        files.stop();
    }

    /** The device's package installer: an activity that opens APKs. */
    private static void packageInstaller(Application app) throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** Runs the main looper while background work posts to it. */
    private static void settle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
