package com.netease.onmyoji;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.AasServer;
import com.netease.ntunisdk.server.FileServer;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The app's start (README): the Application of the manifest, then its launcher activity; prints the
 * screen's texts and the log, then hands each JSON line of the file named by -Dcalls to
 * SdkMgr.getInst().ntExtendFunc and prints what the game hears. -Dwait: seconds to wait per line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDebugMarkerEnvironment.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The log of the Application's start, which ran before this method.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? "\n" + item.throwable : ""));
        }
        ShadowLog.stream = System.out;
        Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        final List<String> heard = new ArrayList<>();
        SdkMgr.setGameCallback((name, data) -> {
            System.out.println("GAME <- " + name + " " + data);
            heard.add(name);
        });
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + app.getClass().getName());
        // As on a device, activities belong to the Application that the proxy put in its place.
        Application running = android.app.ActivityThread.currentApplication();
        if (running != null && running != app) {
            System.out.println("APPLICATION now " + running.getClass().getName());
            RuntimeEnvironment.application = running;
            app = running;
        }
        // The player has allowed the permissions that the app asks for.
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
        }
        // Server stand-ins that the jobs need: anti-addiction and pay config / cashier at the config's UNISDK_JF_GAS3_URL;
        AasServer aas = AasServer.startForApp(app, 18800);
        aasSettings(aas);
        new standin.PayServer(aas.httpServer(), app.getAssets());
        // the canary config server; Robolectric's device has no Android id of its own.
        standin.CanaryServer.start();
        // the cloud-game host that answers the game's cloud messages (SdkDaShenCloudGame);
        standin.CloudGameHost.attach();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // Server stand-ins that the jobs need: the download server (the files of the working dir)
        // at orbit-files.example:18400 (.ci/hosts); the device's package installer.
        FileServer files = new FileServer(new File("."), 18400);
        packageInstaller(app);
        // the DouYin app, which takes the share plug-in's share and authorize requests;
        douYinApp(app);
        // The device: free storage, the app signed and installed with its JNI libraries.
        File temp = Files.createTempDirectory("start").toFile();
        File installed = device(app, temp);
        // The update plug-in's update server at the asset unifix_debug_info (127.0.0.1:18500): its folder
        // publishes version 1.0 of the app (the installed package), 2.0 (a newer apk), the update
        // library's API range and the files of -Dpublish.
        File published = new File(temp, "update-server");
        UpdateServer update = new UpdateServer(published, 18500);
        update.publish("g0", 1, "1.0", installed, null);
        update.publish("g0", 2, "2.0", installed, null);
        update.publishApiRange("1.6.2", 21, 35);
        publish(published);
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
        printDialog();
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
                if (new JSONObject(line).has("tap")) {
                    // the player taps a button of the dialog in front
                    System.out.println("PLAYER -> " + line);
                    tap(new JSONObject(line).getString("tap"));
                } else if (new JSONObject(line).has("props")) {
                    System.out.println("HOST PROPS -> " + line);
                    props(new JSONObject(line).getJSONObject("props"));
                } else {
                    System.out.println("GAME -> " + line);
                    SdkMgr.getInst().ntExtendFunc(line.trim());
                }
                settle(wait);
                activity = openStarted(app, activity, wait);
                printDialog();
            }
            System.out.println("SCREEN");
            printTexts(activity.getWindow().getDecorView(), "  ");
            printDialog();
        }
        files.stop();
        aas.stop();
        update.stop();
        delete(temp);
        // the start's process ends: the tests that run after it in this JVM get none of its crash
        // hunter's handler and the installed package's path anew
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        UniFixDataFiles.cachedBaseApkPath = null;
    }

    /** Removes a folder with what it holds. */
    private static void delete(File folder) throws Exception {
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Host props that a login channel leaves (e.g. CLIENT_LOGIN_SN, UNISDK_LOGIN_JSON), set as it sets them. */
    private static void props(JSONObject props) {
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            SdkMgr.getInst().setPropStr(key, props.optString(key));
        }
    }

    /**
     * The anti-addiction server's settings: -Daas.limit (seconds of play for minors and guests),
     * -Daas.timing (seconds between timing calls), -Daas.accounts=uid=adult|minor|guest,...
     */
    private static void aasSettings(AasServer aas) {
        // without them the server's own: 5400 and 120 seconds, every account a minor
        aas.setLimits(Long.getLong("aas.limit", 5400), Long.getLong("aas.timing", 120));
        for (String account : System.getProperty("aas.accounts", "").split(",")) {
            int eq = account.indexOf('=');
            if (eq > 0) {
                aas.setAccount(account.substring(0, eq).trim(), account.substring(eq + 1).trim());
            }
        }
    }

    /** The app's signing certificate on the start's device. */
    private static final Signature CERT = new Signature("3082019a30820103a003020102020401");

    /**
     * The start's device: 1 GB free on its data partition, the app signed with CERT, and the app's
     * package as installed: the app with its JNI libraries (target/native, .ci/native.sh) under
     * lib/<the device's abi>/. Returns the installed package.
     */
    private static File device(Application app, File temp) throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{CERT});
        System.out.println("DEVICE signing certificate sha1 " + hex("SHA-1", CERT.toByteArray()) + " md5 " + hex("MD5", CERT.toByteArray()));
        File installed = new File(temp, "base.apk");
        try (ZipFile apk = new ZipFile(app.getPackageResourcePath());
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(installed))) {
            for (ZipEntry entry : Collections.list(apk.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                apk.getInputStream(entry).transferTo(out);
            }
            File[] libs = new File("target/native").listFiles((dir, name) -> name.endsWith(".so"));
            for (File lib : libs == null ? new File[0] : libs) {
                out.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + lib.getName()));
                Files.copy(lib.toPath(), out);
                System.out.println("DEVICE installed package: lib/" + Build.SUPPORTED_ABIS[0] + "/" + lib.getName());
            }
        }
        info.applicationInfo.sourceDir = installed.getPath();
        info.applicationInfo.publicSourceDir = installed.getPath();
        UniFixDataFiles.cachedBaseApkPath = null;
        return installed;
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        return String.format("%0" + (MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
                new BigInteger(1, MessageDigest.getInstance(algorithm).digest(bytes)));
    }

    /** -Dpublish=<dir>: its files, in the update server's layout (UpdateServer), join the published ones. */
    private static void publish(File published) throws Exception {
        String dir = System.getProperty("publish", "");
        if (dir.isEmpty()) {
            return;
        }
        Path from = Paths.get(dir);
        try (Stream<Path> all = Files.walk(from)) {
            for (Path file : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                Path to = published.toPath().resolve(from.relativize(file).toString());
                Files.createDirectories(to.getParent());
                Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("PUBLISHED " + from.relativize(file));
            }
        }
    }

    /** Taps the button with this text in the dialog in front. */
    private static void tap(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View button = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            System.out.println("NO BUTTON " + text);
            return;
        }
        button.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    /** The DouYin app: an activity for the DouYin open SDK's share and authorize requests. */
    private static void douYinApp(Application app) {
        ComponentName entry = new ComponentName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.OpenEntryActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(entry);
        IntentFilter filter = new IntentFilter("com.bytedance.sdk.open.action.SHARE");
        filter.addAction("com.bytedance.sdk.open.action.AUTHORIZE");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(entry, filter);
    }

    /** Opens the app's own screens that were started meanwhile, as the device would; the last one is in front. */
    private static Activity openStarted(Application app, Activity front, int wait) throws InterruptedException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                System.out.println("STARTED " + intent);
                continue;
            }
            try {
                front = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                System.out.println("SCREEN " + target.activityInfo.name);
                printTexts(front.getWindow().getDecorView(), "  ");
            } catch (Exception | LinkageError e) {
                System.out.println("STARTED " + intent + " (" + e + ")");
            }
            settle(wait);
        }
        return front;
    }

    /** Runs the main looper while background work posts to it; its clock keeps up with real time. */
    private static void settle(int seconds) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000L;
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private static android.app.Dialog printed;

    /** The dialog in front of the screen, if one is showing that was not printed yet. */
    private static void printDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != printed) {
            printed = dialog;
            System.out.println("DIALOG");
            printTexts(dialog.getWindow().getDecorView(), "  ");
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
