/*
 * Sets up one update test's world and plays the game's part in it. The constructor binds an
 * UpdateServer on port 18500, clears the plug-in's static state left by earlier tests and prepares
 * the device's free space, signature and package installer. boot() starts the host on a game
 * activity after listen() hooks the game callback, and what the host says lands in heard, which
 * events() and states() filter. The static helpers await(), dialog(), tap() and started() drive
 * Robolectric's paused main looper and read the screen as a player would; close() exits the host
 * and frees the port.
 */
package com.netease.ntunisdk.unifix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.impl.NetCallbackController;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;
import com.netease.ntunisdk.unifix.util.SoFixUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game's side of the update tests: the update server on the client's address (the asset
 * unifix_debug_info), the plug-in host booted on the game's activity as a game boots it, what the
 * game hears, and the player's taps.
 */
public class UpdateGame implements AutoCloseable {
    /**
     * Bound by bind() and stopped in close(), so only one UpdateGame may be open at a time on this
     * port.
     */
    public final UpdateServer server;
    /** What the game heard from the host: {"name":..., "data":...} (data parsed when it is JSON). */
    public final List<JSONObject> heard = new CopyOnWriteArrayList<>();

    public UpdateGame(File folder) throws Exception {
        // Binding comes first, so when the port cannot be had the constructor fails before any
        // state is touched.
        server = bind(folder);
        // a previous test's session ends as the game's exit ends it, and what a process counts starts anew
        UniFixBase.getInstance().quit();
        UniFixLiteActivity.sIsLitePackage = false;
        UpdateSessionCounter.getInstance().resetMergeFail();
        UpdateSessionCounter.getInstance().resetDownloadFail();
        NetCallbackController.state.set(NetCallbackController.STATE_IDLE);
        SoFixUtils.setPendingFlag(false);
        SoFixUtils.setSoFixEnabled(true);
        SoFixUtils.currentState = 0;
        SoFixUtils.cachedSoUrl = null;
        // the device: 1 GB free on its data partition, the app signed, a package installer
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        Context app = RuntimeEnvironment.getApplication();
        // The internal mutable package info is changed in place, so the app's own package reports
        // CERT as its signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{CERT});
        // Registering the installer activity with a filter for content URIs of the apk type lets
        // the app's install intent resolve.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** The server on the client's port; another build on this machine may hold the port for a while. */
    private static UpdateServer bind(File folder) throws Exception {
        // Tries every 500 ms for up to three minutes; only BindException is retried, and any other
        // failure of the server's start propagates at once.
        for (long end = System.currentTimeMillis() + 180_000; ; Thread.sleep(500)) {
            try {
                return new UpdateServer(folder, 18500);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    // Past the deadline, the last bind failure is rethrown to the caller.
                    throw e;
                }
            }
        }
    }

    /** The app's signing certificate. */
    public static final Signature CERT = new Signature("308201a2308201".getBytes(StandardCharsets.US_ASCII));

    /** A version's settings with the digests of the app's signing certificate, as its publisher gives them. */
    public static JSONObject signed(String settings) throws Exception {
        // Both digests are of CERT's bytes, the same ones the constructor gives the package, so
        // they match the installed app.
        return new JSONObject(settings).put("sign_sha1", hex("SHA-1", CERT.toByteArray())).put("sign_md5", hex("MD5", CERT.toByteArray()));
    }

    public static String hex(String algorithm, byte[] bytes) throws Exception {
        // BigInteger drops leading zero bytes, so the format pads to twice the digest length: for
        // MD5 "%032x" turns 16 bytes into 32 hex digits even when the first byte is 0.
        return String.format("%0" + (MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
                new BigInteger(1, MessageDigest.getInstance(algorithm).digest(bytes)));
    }

    /**
     * The game's own activity boots the host with these config values ("KEY", "value", ...: the host's
     * and the update plug-in's props) and waits for its init.
     */
    public Activity boot(String... props) throws Exception {
        // A plain Activity taken through setup() plays the game's activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // listen() comes before init so nothing the host says during init is missed.
        listen();
        SdkMgr.init(game);
        // Props come in key and value pairs, so an odd count throws on props[i + 1]; each pair
        // goes to the host and to the channel_unifix instance.
        for (int i = 0; i < props.length; i += 2) {
            SdkMgr.getInst().setPropStr(props[i], props[i + 1]);
            SdkMgr.getInst().getSdkInstMap().get("channel_unifix").setPropStr(props[i], props[i + 1]);
        }
        // The init callback does nothing; readiness is judged by the version change event instead.
        SdkMgr.getInst().ntInit(code -> { });
        // The wait's result is not checked, so boot() returns after at most ten seconds either
        // way.
        await(() -> !events("unifixVersionChangeEvent").isEmpty(), 10);
        return game;
    }

    /** The game hears the host from now on (-Dunifixlog: the app's log goes to the output too). */
    public void listen() {
        // Setting the unifixlog system property sends the shadow log to standard output.
        if (System.getProperty("unifixlog") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        SdkMgr.setGameCallback((name, data) -> {
            try {
                // data is parsed only when it starts with a brace; such a string that fails to
                // parse turns into an IllegalStateException thrown from the callback.
                heard.add(new JSONObject().put("name", name).put("data", data.startsWith("{") ? new JSONObject(data) : data));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void call(String json) {
        // The JSON goes straight to the host's extend function; answers come back through the
        // callback into heard.
        SdkMgr.getInst().ntExtendFunc(json);
    }

    /** The update plug-in's answers and events with this methodId, oldest first. */
    public List<JSONObject> events(String methodId) {
        List<JSONObject> list = new ArrayList<>();
        // heard is a CopyOnWriteArrayList, so this loop reads a snapshot even if the callback adds
        // meanwhile.
        for (JSONObject h : heard) {
            // Entries whose data stayed a plain string give null here and are skipped.
            JSONObject data = h.optJSONObject("data");
            if (data != null && "channel_unifix".equals(data.optString("channel")) && methodId.equals(data.optString("methodId"))) {
                list.add(data);
            }
        }
        return list;
    }

    /** The codes of unifix_state_callback heard so far. */
    public List<Integer> states() {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject event : events("unifix_state_callback")) {
            // An event without a code counts as 0.
            codes.add(event.optInt("code"));
        }
        return codes;
    }

    /** Runs the main looper (its clock keeping up with real time) until the condition holds; false when seconds pass first. */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // With seconds = 5 the deadline is 5000 ms from now; the condition is tested before any
        // sleep, so one that already holds returns true without running the looper.
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The paused main looper's clock moves by exactly the real time since the last pass,
            // about 20 ms, and the tasks due by then run, so the app's timers fire about when they
            // would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }

    /** The dialog in front, when one is showing. */
    public static Dialog dialog() {
        // Only the latest dialog is looked at: once it is dismissed the result is null, even while
        // an older one still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of a view tree, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Buttons are TextViews too, so their labels are included; each visible text ends with a
        // newline, a parent's before its children's.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The player taps the button with this text in the dialog in front. */
    public static void tap(String text) {
        // The search starts at the front dialog's decor view, so a dialog must be showing.
        View button = find(dialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text + " in\n" + texts(dialog().getWindow().getDecorView()));
        }
        button.performClick();
    }

    private static View find(View view, String text) {
        // Matches only a clickable TextView whose whole text equals the label; the first match in
        // depth-first order wins.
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

    /** The next activity the app starts within seconds, or null. */
    public static Intent started(int seconds) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local, so the one-element array carries the intent out;
        // getNextStartedActivity removes it from the queue, so each call yields the next start, or
        // null when none comes in time.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, seconds);
        return next[0];
    }

    /** A zip file (an apk, a diff) with these entries, each of a few zero bytes. */
    public static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                // Every entry gets 1000 zero bytes, so the entry names and their number alone set
                // the content.
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(new byte[1000]);
            }
        }
        return file;
    }

    @Override
    public void close() {
        // exit() sits in the try so that the server is stopped in finally even when exiting
        // throws, freeing port 18500 for the next test's bind.
        try {
            if (SdkMgr.getInst() != null) {
                SdkMgr.getInst().exit();
            }
        } finally {
            server.stop();
        }
    }
}
