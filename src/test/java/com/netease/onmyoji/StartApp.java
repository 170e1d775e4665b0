/*
 * Runs one whole start of the app under Robolectric as a single test. It prints the buffered start
 * log, uses whichever Application the proxy put in place, grants the permissions the app asks for,
 * starts the local servers and builds the installed package. It then launches the launcher
 * activity, replays each line of the -Dcalls file according to the key it carries, and after each
 * line lets the main looper run and opens or closes the screens that were started. The helpers
 * share static state: the screen stack and its controllers, who asked for a result, the waiting
 * share or authorize request, the chooser, and what was last printed. At the end the servers stop,
 * the temp folder goes, and the JVM's handler and the cached base apk path are restored.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.server.AasServer;
import com.netease.ntunisdk.server.FileServer;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.UpdateGame;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;
import com.netease.unisdk.nglivewallpaper.WallpaperDevice;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
@Config(shadows = {ShadowDebugMarkerEnvironment.class, StartApp.ShadowRequesters.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        // The log of the Application's start, which ran before this method.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log priorities run from 2 (VERBOSE) to 7 (ASSERT), so subtracting 2 indexes the
            // letters: Log.WARN, 5, gives 'W'. Math.max keeps any smaller type at index 0.
            System.out.println("VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? "\n" + item.throwable : ""));
        }
        // From here on, log lines print as they happen instead of being buffered.
        ShadowLog.stream = System.out;
        // Saved before any job runs so the JVM's handler can be put back at the end.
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
        // Pointing RuntimeEnvironment.application at the running Application makes later
        // getApplication and shadowOf(app) calls address it rather than the proxy.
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
        // The pay server is added to the anti-addiction server's own HTTP server instead of taking
        // a port of its own.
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
        // the DouYin app, which takes the share plug-in's share and authorize requests, and the game's
        // share server at the config's DOUYIN_SHARE_ID_URL;
        douYinApp(app);
        standin.ShareIdServer shareIds = new standin.ShareIdServer(19120);
        // the autocomplete's recommend server at the code's host; the clips of -Dvideos on the device.
        AutoCloseable recommend = recommendServer();
        videos = deviceVideos(app, System.getProperty("videos", ""));
        // The device: free storage, the app signed and installed with its JNI libraries.
        File temp = Files.createTempDirectory("start").toFile();
        // The installed package must exist before the update server starts, because it is
        // published as both versions.
        File installed = device(app, temp);
        // The update plug-in's update server at the asset unifix_debug_info (127.0.0.1:18500): its folder
        // publishes version 1.0 of the app (the installed package), 2.0 (a newer apk), the update
        // library's API range and the files of -Dpublish.
        File published = new File(temp, "update-server");
        UpdateServer update = new UpdateServer(published, 18500);
        // The same installed file is published as version 1 "1.0" and version 2 "2.0" under "g0".
        update.publish("g0", 1, "1.0", installed, null);
        update.publish("g0", 2, "2.0", installed, null);
        update.publishApiRange("1.6.2", 21, 35);
        publish(published);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is resolved among the app's own activities. If there is none, a plain
        // Activity stands in so the calls can still run.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Activity activity;
        if (info != null) {
            launch.setClassName(app, info.activityInfo.name);
            System.out.println("LAUNCHER " + info.activityInfo.name);
            // setup takes the activity through create, start and resume until it is visible.
            activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        } else {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        // Two seconds of real time during which the looper runs whatever the start posted.
        settle(2);
        // Null means nothing created the plug-in host during the start.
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
            // Integer.getInteger reads -Dwait as a number, defaulting to 3 seconds per line.
            int wait = Integer.getInteger("wait", 3);
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                // Blank lines and lines starting with # are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                // "${files}" in a call is the app's external files dir
                line = line.replace("${files}", String.valueOf(activity.getExternalFilesDir(null))).replace("${videos}", String.valueOf(videos));
                // The first key that matches decides, in this order, so a line with both tap and
                // props is only a tap. A line without any of these keys, and without channel
                // auto_text, goes to ntExtendFunc unchanged apart from trimming.
                if (new JSONObject(line).has("tap")) {
                    // the player taps a button of the dialog in front, or a view of the popup or screen in front
                    System.out.println("PLAYER -> " + line);
                    tap(new JSONObject(line).getString("tap"), activity);
                } else if (new JSONObject(line).has("props")) {
                    System.out.println("HOST PROPS -> " + line);
                    props(new JSONObject(line).getJSONObject("props"));
                } else if (new JSONObject(line).has("share")) {
                    System.out.println("GAME -> " + line);
                    share(new JSONObject(line).getJSONObject("share"));
                } else if (new JSONObject(line).has("douyin")) {
                    System.out.println("PLAYER -> " + line);
                    answerDouYin(app, new JSONObject(line).getJSONObject("douyin"));
                } else if (new JSONObject(line).has("wechat")) {
                    System.out.println("PLAYER -> " + line);
                    weChatMessage(app, new JSONObject(line).getJSONObject("wechat"));
                } else if (new JSONObject(line).has("type")) {
                    System.out.println("PLAYER -> " + line);
                    // The typed text is appended to the screen's game field, which is created on
                    // first use.
                    gameField(activity).getText().append(new JSONObject(line).getString("type"));
                } else if (new JSONObject(line).has("chooser")) {
                    System.out.println("PLAYER -> " + line);
                    choose(app, new JSONObject(line).getString("chooser"));
                } else if ("auto_text".equals(new JSONObject(line).optString("channel"))) {
                    // the game's calls of auto_text come with its screen and text field
                    System.out.println("GAME -> " + line);
                    SdkMgr.getInst().ntExtendFunc(line.trim(), activity, gameField(activity));
                } else {
                    System.out.println("GAME -> " + line);
                    SdkMgr.getInst().ntExtendFunc(line.trim());
                }
                settle(wait);
                // Screens that the line started are opened and finished ones closed, so the front
                // activity may change before the next line.
                activity = openStarted(app, activity, wait);
                printDialog();
            }
            System.out.println("SCREEN");
            printTexts(activity.getWindow().getDecorView(), "  ");
            printDialog();
        }
        // Every server is stopped and the temp folder with the installed package is removed, so
        // nothing outlives this JVM's later tests.
        files.stop();
        aas.stop();
        update.stop();
        shareIds.stop();
        recommend.close();
        delete(temp);
        // the start's process ends: the tests that run after it in this JVM get none of its crash
        // hunter's handler and the installed package's path anew
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // device pointed this cache at a base.apk that was just deleted.
        UniFixDataFiles.cachedBaseApkPath = null;
    }

    /** Removes a folder with what it holds. */
    private static void delete(File folder) throws Exception {
        // Sorting in reverse puts every path after its children: temp/update-server/a.apk comes
        // before temp/update-server, which comes before temp. Files therefore go before the
        // folders that hold them.
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Host props that a login channel leaves (e.g. CLIENT_LOGIN_SN, UNISDK_LOGIN_JSON), set as it sets them. */
    private static void props(JSONObject props) {
        // optString turns a number or boolean value into text, because setPropStr takes strings.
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
        // For "7=adult,8=minor", each entry is split at its first '='. eq > 0 skips an empty
        // entry, which is what an unset property gives, and entries with no key; both sides are
        // trimmed.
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
        // The partition has 1 << 20 blocks, with 1 << 18 free and available. At Robolectric's
        // 4096-byte block that is 262144 * 4096 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{CERT});
        System.out.println("DEVICE signing certificate sha1 " + UpdateGame.hex("SHA-1", CERT.toByteArray()) + " md5 " + UpdateGame.hex("MD5", CERT.toByteArray()));
        File installed = new File(temp, "base.apk");
        // Every entry of Robolectric's resource package is copied into base.apk, and the JNI
        // libraries are appended after them.
        try (ZipFile apk = new ZipFile(app.getPackageResourcePath());
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(installed))) {
            for (ZipEntry entry : Collections.list(apk.entries())) {
                // A new ZipEntry with only the name lets the output stream compute sizes and
                // compression itself, instead of reusing sizes that belong to the source zip.
                out.putNextEntry(new ZipEntry(entry.getName()));
                apk.getInputStream(entry).transferTo(out);
            }
            // listFiles returns null when target/native is missing; then no libraries are added.
            File[] libs = new File("target/native").listFiles((dir, name) -> name.endsWith(".so"));
            for (File lib : libs == null ? new File[0] : libs) {
                // Build.SUPPORTED_ABIS[0] is the device's preferred abi, so the libraries sit
                // where the device would look first.
                out.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + lib.getName()));
                Files.copy(lib.toPath(), out);
                System.out.println("DEVICE installed package: lib/" + Build.SUPPORTED_ABIS[0] + "/" + lib.getName());
            }
        }
        // Both source paths of the installed package point at the built file, and the cache is
        // cleared so UniFixDataFiles takes the new path.
        info.applicationInfo.sourceDir = installed.getPath();
        info.applicationInfo.publicSourceDir = installed.getPath();
        UniFixDataFiles.cachedBaseApkPath = null;
        return installed;
    }

    /** -Dpublish=<dir>: its files, in the update server's layout (UpdateServer), join the published ones. */
    private static void publish(File published) throws Exception {
        String dir = System.getProperty("publish", "");
        if (dir.isEmpty()) {
            return;
        }
        Path from = Paths.get(dir);
        try (Stream<Path> all = Files.walk(from)) {
            // Looping over the stream's iterator rather than using forEach lets Files.copy throw
            // its checked IOException out of this method.
            for (Path file : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                // The file's path relative to -Dpublish is rebuilt under the published folder:
                // with -Dpublish=/p, /p/g0/x.apk lands at published/g0/x.apk.
                Path to = published.toPath().resolve(from.relativize(file).toString());
                Files.createDirectories(to.getParent());
                Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("PUBLISHED " + from.relativize(file));
            }
        }
    }

    /**
     * Taps the button with this text in the dialog in front, else the view with this text or
     * content description, or with this resource id ("#player_close"; "#content" is the screen's
     * content root), in the popup or on the screen in front: a touch at its middle.
     */
    private static void tap(String text, Activity front) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // In a showing dialog only clickable text views match, and a match is clicked directly
        // rather than touched.
        View button = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
        if (button != null) {
            button.performClick();
            return;
        }
        PopupWindow popup = shadowOf(front.getApplication()).getLatestPopupWindow();
        // A showing popup is searched before the screen, because it sits above it.
        View view = popup != null && popup.isShowing() ? findShown(popup.getContentView().getRootView(), text) : null;
        view = view != null ? view : findShown(front.getWindow().getDecorView(), text);
        if (view == null) {
            System.out.println("NO BUTTON " + text);
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch goes to the middle in window coordinates: a view at (100, 200) that is 80 by
        // 40 is touched at (140, 220). Down and then up, 50 ms apart, go to the root view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown view with this text or content description, or with this resource id ("#name"). */
    private static View findShown(View view, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters only, so a styled text still matches its plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())
                || text.equals("#" + idName(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The entry name of the view's resource id, or null. */
    private static String idName(View view) {
        try {
            // getResourceEntryName throws for ids that are not in the app's resources, such as
            // ones made at runtime; those views simply have no name.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private static View find(View view, String text) {
        // Unlike findShown, this search ignores visibility and accepts only clickable text views.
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
        // The filter covers VIEW intents for the apk mime type with content or file URIs, so an
        // install intent resolves to this activity. addDataType can throw a checked exception,
        // hence the throws clause.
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
        // One activity takes both the SHARE and the AUTHORIZE action of the open SDK.
        ComponentName entry = new ComponentName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.OpenEntryActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(entry);
        IntentFilter filter = new IntentFilter("com.bytedance.sdk.open.action.SHARE");
        filter.addAction("com.bytedance.sdk.open.action.AUTHORIZE");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(entry, filter);
    }

    /** The screens of the game's task, the game's first; the last one is in front. */
    private static final List<Activity> screens = new ArrayList<>();
    /** The screens started for a result: who asked, with which request code. */
    private static final Map<Activity, Map.Entry<Activity, Integer>> asking = new HashMap<>();

    /**
     * Opens the app's own screens that were started meanwhile and closes the finished ones, as the
     * device would (a finished screen started for a result answers who asked); the last one is in front.
     */
    private static Activity openStarted(Application app, Activity front, int wait) throws InterruptedException {
        // The first call seeds the stack with the game's screen.
        if (screens.isEmpty()) {
            screens.add(front);
        }
        // Passes repeat until one neither closes nor opens a screen, because opening a screen can
        // finish another one or start more.
        for (boolean changed = true; changed; ) {
            changed = closeFinished();
            // Drains Robolectric's queue of started intents; each intent taken marks the pass as
            // changed.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                // The requester is removed whether or not the intent opens a screen, so the map
                // does not keep intents that went elsewhere.
                Map.Entry<Activity, Integer> asked = ShadowRequesters.requesters.remove(intent);
                ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
                // An intent that resolves to no activity of this app is offered to the share app's
                // handler, then to the chooser, and otherwise only printed.
                if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                    if (!douYinTakes(app, intent) && !chooserTakes(app, intent, asked)) {
                        System.out.println("STARTED " + intent);
                    }
                    continue;
                }
                // For an activity alias, the class to build is its targetActivity.
                String name = target.activityInfo.targetActivity != null ? target.activityInfo.targetActivity : target.activityInfo.name;
                // Starting the game's first screen again without CLEAR_TOP or CLEAR_TASK only
                // brings its task forward, so no second instance is built.
                if (name.equals(screens.get(0).getClass().getName())
                        && (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) == 0) {
                    // The game's task comes to the front.
                    System.out.println("FRONT " + name);
                    continue;
                }
                try {
                    // The controller is kept so that closeFinished can later take the screen
                    // through pause, stop and destroy.
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
                    Activity screen = controller.get();
                    screens.add(screen);
                    controllers.put(screen, controller);
                    if (asked != null) {
                        asking.put(screen, asked);
                    }
                    System.out.println("SCREEN " + name);
                    printTexts(screen.getWindow().getDecorView(), "  ");
                } catch (Exception | LinkageError e) {
                    System.out.println("STARTED " + intent + " (" + e + ")");
                }
                settle(wait);
            }
        }
        printPopup(app);
        return screens.get(screens.size() - 1);
    }

    /** The controllers of the screens that the start opened, which take them through their lifecycle. */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /**
     * Closes the finished screens as a device does: each is paused, one started for a result answers
     * who asked for it, then it is stopped and destroyed.
     */
    private static boolean closeFinished() {
        boolean closed = false;
        // The loop runs from the top of the stack down to index 1. Removing from the end keeps the
        // lower indices valid, and the game's screen at 0 is never closed.
        for (int i = screens.size() - 1; i > 0; i--) {
            Activity screen = screens.get(i);
            if (screen.isFinishing()) {
                screens.remove(i);
                closed = true;
                System.out.println("CLOSED " + screen.getClass().getName());
                ActivityController<? extends Activity> controller = controllers.remove(screen);
                controller.pause();
                // The result is delivered after the finished screen pauses and before it stops.
                Map.Entry<Activity, Integer> asked = asking.remove(screen);
                if (asked != null) {
                    answer(asked.getKey(), asked.getValue(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                }
                controller.stop().destroy();
            }
        }
        return closed;
    }

    /** A result reaches the activity that asked for it; the game's activity hands it to the host, as the game does. */
    private static void answer(Activity asker, int requestCode, int resultCode, Intent data) {
        // A result for the game's first screen goes to SdkMgr.handleOnActivityResult. Any other
        // asker gets it through its shadow's callOnActivityResult.
        if (asker == screens.get(0)) {
            SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
        } else {
            shadowOf(asker).callOnActivityResult(requestCode, resultCode, data);
        }
    }

    /** The device's activity manager: who asked for each activity started for a result. */
    @Implements(Instrumentation.class)
    public static class ShadowRequesters extends ShadowInstrumentation {
        /**
         * An identity map keeps two started intents apart even when they look alike. The
         * synchronized wrapper serializes puts and removes from any thread.
         */
        static final Map<Intent, Map.Entry<Activity, Integer>> requesters = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target,
                Intent intent, int requestCode, Bundle options) {
            // A plain startActivity passes request code -1, and a start from a non-activity
            // context has no target; neither is recorded.
            if (requestCode >= 0 && target != null) {
                requesters.put(intent, new AbstractMap.SimpleEntry<>(target, requestCode));
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    /** The game's share: a ShareInfo filled from the line's fields (those of ShareInfo.obj2Json), to ntShare. */
    private static void share(JSONObject fields) {
        // Missing fields become empty strings, and shareChannel becomes 0.
        ShareInfo info = new ShareInfo();
        info.setType(fields.optString("type"));
        info.setTitle(fields.optString("title"));
        info.setText(fields.optString("text"));
        info.setDesc(fields.optString("desc"));
        info.setLink(fields.optString("link"));
        info.setImage(fields.optString("image"));
        info.setShareThumb(fields.optString("shareThumb"));
        info.setVideoUrl(fields.optString("videoUrl"));
        info.setTag(fields.optString("tag"));
        info.setExtJson(fields.optString("extJson"));
        info.setShareChannel(fields.optInt("shareChannel"));
        SdkMgr.getInst().ntShare(info);
    }

    /** The request waiting in the DouYin app for its answer. */
    private static Intent douYinRequest;

    /** The DouYin app takes a request of the app's: it shows it and the files it can read through their content URIs. */
    private static boolean douYinTakes(Application app, Intent intent) {
        // Only actions with the open SDK's prefix are taken; anything else falls through to
        // chooserTakes.
        if (intent.getAction() == null || !intent.getAction().startsWith("com.bytedance.sdk.open.action.")) {
            return false;
        }
        // The request waits here for answerDouYin, and a newer request replaces it.
        douYinRequest = intent;
        System.out.println("DOUYIN <- " + intent.getAction() + " " + intent.getExtras());
        for (String key : new String[]{"_douyin_params_image_paths", "_douyin_params_video_paths"}) {
            // A missing path list counts as empty.
            for (String uri : intent.getStringArrayListExtra(key) != null ? intent.getStringArrayListExtra(key) : new ArrayList<String>()) {
                // Each URI is queried for its display name and size. A missing provider or a null
                // cursor throws, and the loop prints the URI as not readable.
                try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
                    c.moveToFirst();
                    System.out.println("  " + uri + ": " + c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                            + ", " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) + " bytes");
                } catch (RuntimeException e) {
                    System.out.println("  " + uri + ": not readable (" + e + ")");
                }
            }
        }
        return true;
    }

    /**
     * The DouYin app answers the request waiting (errCode, errMsg; a consent that is given gets a new
     * authCode): it starts the caller's entry activity with the answer.
     */
    private static void answerDouYin(Application app, JSONObject answer) {
        if (douYinRequest == null) {
            System.out.println("DOUYIN has no request waiting");
            return;
        }
        Bundle request = douYinRequest.getExtras();
        BaseResp resp;
        if (douYinRequest.getAction().endsWith("AUTHORIZE")) {
            Authorization.Response auth = new Authorization.Response();
            // An errCode of 0, which is also what a missing errCode gives, is a consent and gets
            // the line's authCode or a random UUID. Any other code gets no authCode.
            auth.authCode = answer.optInt("errCode") == 0 ? answer.optString("authCode", UUID.randomUUID().toString()) : null;
            resp = auth;
        } else {
            resp = new Share.Response();
        }
        resp.errorCode = answer.optInt("errCode");
        resp.errorMsg = answer.optString("errMsg", null);
        Bundle extras = new Bundle();
        // toBundle writes the response's fields into the extras that the entry activity receives.
        resp.toBundle(extras);
        // The request is cleared before starting, so a second answer finds nothing waiting.
        douYinRequest = null;
        // The target is the caller package and entry activity that the request itself named.
        // NEW_TASK is needed because the start comes from the application context, not from an
        // activity.
        app.startActivity(new Intent().setClassName(request.getString("_douyin_params_caller_package"),
                request.getString("_douyin_params_caller_entry")).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** WeChat sends the player's message (messageExt, openId) to the app's entry activity (app id of ntshare_data), as WeChat's SDK channel does. */
    private static void weChatMessage(Application app, JSONObject message) {
        WXMediaMessage media = new WXMediaMessage();
        // A missing messageExt or openId is sent as null.
        media.messageExt = message.optString("messageExt", null);
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = media;
        req.openId = message.optString("openId", null);
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=wx0000000000000001";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
    }

    /** The game's text field, which the start puts on each screen that the game's auto_text calls name. */
    private static final Map<Activity, EditText> fields = new HashMap<>();

    private static EditText gameField(Activity screen) {
        EditText field = fields.get(screen);
        if (field == null) {
            field = new EditText(screen);
            screen.addContentView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fields.put(screen, field);
            // The field takes focus so that it is the screen's focused text field.
            field.requestFocus();
        }
        return field;
    }

    // Starts empty, so a popup that never showed prints nothing.
    private static String printedRows = "";

    /** The rows of the popup in front (the autocomplete's suggestions), if they changed. */
    private static void printPopup(Application app) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        String rows = "";
        // Only a popup whose content is an AdapterView has rows; each row prints its item's
        // toString.
        if (popup != null && popup.isShowing() && popup.getContentView() instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) popup.getContentView()).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                rows += "  " + adapter.getItem(i) + "\n";
            }
        }
        if (!rows.equals(printedRows)) {
            printedRows = rows;
            // Rows going from something to nothing print "POPUP closed", and unchanged rows print
            // nothing.
            System.out.print(rows.isEmpty() ? "POPUP closed\n" : "POPUP\n" + rows);
        }
    }

    /**
     * The autocomplete's recommend server at the code's host (<gameId>-recommend-api.example): the
     * JVM's proxy selector sends that host's requests to it, as the tests' proxy setting does. Closing
     * stops it and gives the JVM its proxy selector back.
     */
    private static AutoCloseable recommendServer() throws java.io.IOException {
        // Port 0 takes a free port, and getPort reports which one was taken.
        standin.RecommendServer server = new standin.RecommendServer(0).start();
        ProxySelector previous = ProxySelector.getDefault();
        List<Proxy> toServer = Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only hosts ending in -recommend-api.example are routed to the local server;
                // every other URI goes to the previous selector.
                return uri.getHost() != null && uri.getHost().endsWith("-recommend-api.example") ? toServer : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
                previous.connectFailed(uri, address, e);
            }
        });
        // Closing stops the server, then restores the JVM's earlier selector.
        return () -> {
            server.stop();
            ProxySelector.setDefault(previous);
        };
    }

    /** The device's folder of the -Dvideos clips (${videos} in a line), or null. */
    private static File videos;

    /**
     * -Dvideos: the folder's files are copied to the device's DCIM folder, and its mp4 clips are
     * in the device's media store.
     */
    private static File deviceVideos(Application app, String folder) throws java.io.IOException {
        // listFiles returns null for a missing folder or for a plain file, and then no videos are
        // set up.
        File[] given = new File(folder).listFiles();
        if (folder.isEmpty() || given == null) {
            return null;
        }
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // Sorted by name, so the clips get media item ids in name order, the first mp4 being item
        // 1.
        java.util.Arrays.sort(given);
        for (File file : given) {
            File copy = new File(dcim, file.getName());
            Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (file.getName().endsWith(".mp4")) {
                // Every file is copied, but only .mp4 files become media store items.
                MediaStoreOfClips.clips.add(copy);
            }
        }
        Robolectric.setupContentProvider(MediaStoreOfClips.class, MediaStore.AUTHORITY);
        System.out.println("VIDEOS " + dcim + ": " + MediaStoreOfClips.clips.size() + " clips");
        return dcim;
    }

    /** The device's media store: its video items are the clips on the device, with the length the device reads. */
    public static class MediaStoreOfClips extends ContentProvider {
        /**
         * A clip's position plus one is its item id.
         */
        static final List<File> clips = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "title", "duration", "mime_type"});
            String item = uri.getLastPathSegment();
            // Only the external video URI lists clips; every other URI gets an empty cursor.
            for (int i = 0; uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) && i < clips.size(); i++) {
                // The first selection argument, if given, must be video/mp4. A numeric last
                // segment picks one item: .../media/2 returns only clips.get(1), while a
                // non-numeric last segment returns them all.
                if ((args == null || "video/mp4".equals(args[0])) && (!item.matches("\\d+") || Long.parseLong(item) == i + 1)) {
                    // The duration comes from a MediaMetadataRetriever, so it is whatever the
                    // retriever shadow in use reads from the file.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(clips.get(i).getPath());
                    cursor.addRow(new Object[]{i + 1L, clips.get(i).getPath(), clips.get(i).getName(),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), "video/mp4"});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Whether the system's wallpaper chooser is in front, and who asked for it with which request code. */
    private static boolean chooserShown;
    // Null when the chooser was started without asking for a result.
    private static Map.Entry<Activity, Integer> chooser;

    /** The wallpaper chooser opens for the app's request: it lists the device's live wallpapers. */
    private static boolean chooserTakes(Application app, Intent intent, Map.Entry<Activity, Integer> asked) {
        // Only the two live-wallpaper actions open the chooser.
        if (!WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(intent.getAction())
                && !WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER.equals(intent.getAction())) {
            return false;
        }
        chooserShown = true;
        chooser = asked;
        System.out.println("CHOOSER " + intent.getAction());
        for (String entry : liveWallpapers(app).keySet()) {
            System.out.println("  " + entry);
        }
        return true;
    }

    /** The player sets the live wallpaper of this entry in the chooser in front, or backs out of it ("back"). */
    private static void choose(Application app, String entry) throws Exception {
        ComponentName wallpaper = liveWallpapers(app).get(entry);
        // The test reads as !chooserShown || (wallpaper == null && !"back"): an entry is refused
        // when no chooser is showing, or when it is neither a listed label nor "back".
        if (!chooserShown || wallpaper == null && !"back".equals(entry)) {
            System.out.println("NO CHOOSER ENTRY " + entry);
            return;
        }
        if (wallpaper != null) {
            WallpaperDevice.choose(app, wallpaper);
        }
        chooserShown = false;
        // The asker learns RESULT_OK for a chosen wallpaper and RESULT_CANCELED for "back".
        if (chooser != null) {
            answer(chooser.getKey(), chooser.getValue(), wallpaper != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    /** The device's live wallpapers by their labels. */
    private static Map<String, ComponentName> liveWallpapers(Application app) {
        // Insertion order keeps the chooser's printout in query order. A label used twice keeps
        // its last component.
        Map<String, ComponentName> found = new LinkedHashMap<>();
        PackageManager pm = app.getPackageManager();
        // Services answering WallpaperService.SERVICE_INTERFACE are the installed live wallpapers,
        // keyed by their loaded labels.
        for (ResolveInfo info : pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
            found.put(info.loadLabel(pm).toString(), new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
        return found;
    }

    /** Runs the main looper while background work posts to it; its clock keeps up with real time. */
    private static void settle(int seconds) throws InterruptedException {
        // Every 20 ms of sleep, the main looper idles for exactly the real time that passed, so
        // delayed posts come due at real pace. Two seconds take about 100 rounds.
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000L;
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    // The last dialog printed, so printDialog shows each dialog only once.
    private static android.app.Dialog printed;

    /** The dialog in front of the screen, if one is showing that was not printed yet. */
    private static void printDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Compared by identity: a dialog that is still showing is not printed again.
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
        // Empty texts are skipped, and every printed line gets the same indent whatever its depth
        // in the tree.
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
