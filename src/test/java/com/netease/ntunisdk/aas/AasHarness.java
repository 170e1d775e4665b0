/*
 * Drives the anti-addiction module end to end for tests. start() clears the module's statics,
 * boots the host SDK with a recording game callback and a test login channel, and points it at a
 * shared local AasServer. It then waits until init and the remote config fetch are both done. Game
 * callbacks land as "name data" strings in heard, and JSON the module sends to the host lands in
 * hostCalls; count, lastHeard and hostCall search these lists. Time moves through idle(), which
 * sleeps for real and then advances the main looper's clock by the real time that passed, so
 * delayed posts and background replies progress together.
 */
package com.netease.ntunisdk.aas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.netease.ntunisdk.aas.wigdet.toast.ToastManager;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.AasServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's anti-addiction plug-in as the host does (SdkMgr.init from the asset config, then
 * ntInit) against the server stand-in, and records what the game and the host's login channel hear.
 */
public final class AasHarness {
    /**
     * Created lazily once and then kept for every later test in the same JVM, so its record of
     * received requests spans tests.
     */
    private static AasServer server;
    /**
     * Real-time mark of the last looper advance; idle() advances by the gap since this mark, and
     * start() resets it so a new test's clock doesn't jump by the time spent in earlier tests.
     */
    private static long lastIdle = System.currentTimeMillis();

    /**
     * Both lists are synchronized wrappers; iterating them still needs a lock on the list itself,
     * which count, lastHeard and hostCall take.
     */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> hostCalls = Collections.synchronizedList(new ArrayList<JSONObject>());
    public Activity activity;

    public static AasServer server() throws Exception {
        if (server == null) {
            server = AasServer.startForApp(RuntimeEnvironment.getApplication(), 0);
        }
        return server;
    }

    /** A fresh module (the statics of an earlier test dropped), the app's config, and the test server's address. */
    public AasHarness start() throws Exception {
        // The earlier module's countdown is reset before its singletons are dropped, and the event
        // queue, toast handler and activity listeners are emptied so getInstance builds everything
        // from scratch.
        AntiAddiction old = AntiAddiction.instance;
        if (old != null) {
            old.resetCountDown();
        }
        AntiAddiction.instance = null;
        EventQueue.instance = null;
        ToastManager.queueHandler = null;
        ActivityTrackerHolder.activityTracker.listeners.clear();
        lastIdle = System.currentTimeMillis();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init success therefore shows up as the string "finishInit 0", which the wait below looks
        // for.
        SdkMgr.setGameCallback((name, data) -> heard.add(name + " " + data));
        SdkMgr.init(activity);
        // Set between init and ntInit, so the server address is in place before the plug-ins
        // start.
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", server().url());
        // Registered under "netease", the same name its getChannel returns.
        SdkMgr.getInst().getSdkInstMap().put("netease", new LoginChannel(activity));
        SdkMgr.getInst().ntInit(null);
        // Both waits are needed: init finishing does not mean the remote config has already been
        // fetched.
        waitFor(() -> heard.contains("finishInit 0"));
        waitFor(() -> AntiAddiction.getInstance().getConfig().isHasFetchConfig());
        return this;
    }

    /** The login props that the host's login channel leaves for a logged-in player. */
    public void login(String sdkUid, int aid, String roleId) {
        SdkBase host = SdkMgr.getInst();
        host.setPropStr("CLIENT_LOGIN_SN", "sn-" + sdkUid);
        // Example: login("q1", 1, "r1") stores CLIENT_LOGIN_SN "sn-q1", the Base64 of
        // {"aid":"1","sdkuid":"q1","username":"q1@game"}, and USERINFO_UID "r1"; aid is written as
        // a JSON string, not a number.
        String json = "{\"aid\":\"" + aid + "\",\"sdkuid\":\"" + sdkUid + "\",\"username\":\"" + sdkUid + "@game\"}";
        host.setPropStr("UNISDK_LOGIN_JSON", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        host.setPropStr("USERINFO_UID", roleId);
    }

    public void call(String json) {
        SdkMgr.getInst().ntExtendFunc(json);
        // A short idle lets work posted by the call run before the test looks at results.
        idle(20);
    }

    /** Runs the main looper, its clock keeping up with real time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test through the assertion after 15 s of real time; between checks each round
        // sleeps about 10 ms and runs due looper work.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /** Sleeps, then moves the main looper's clock on by the real time since the last idle. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        long now = System.currentTimeMillis();
        // Math.max(1, ...) makes the clock move at least 1 ms even when no time was measured; a 20
        // ms sleep that measures 23 ms since the last idle advances the looper by 23 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastIdle)));
        lastIdle = now;
    }

    public int count(String prefix) {
        // Locks the list so an entry added during the scan cannot break the iteration.
        synchronized (heard) {
            int n = 0;
            for (String h : heard) {
                n += h.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }
    }

    public JSONObject lastHeard(String methodId) {
        synchronized (heard) {
            // Scans newest first, so a methodId answered several times yields the latest answer;
            // matching is a substring test for "methodId":"<id>", and the "extendFuncCall " prefix
            // is cut off before parsing.
            for (int i = heard.size() - 1; i >= 0; i--) {
                String h = heard.get(i);
                if (h.startsWith("extendFuncCall ") && h.contains("\"methodId\":\"" + methodId + "\"")) {
                    try {
                        return new JSONObject(h.substring("extendFuncCall ".length()));
                    } catch (org.json.JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // Null when no matching answer has been heard.
        return null;
    }

    public JSONObject hostCall(String methodId) {
        synchronized (hostCalls) {
            // Newest first as well; an entry without a methodId never matches, since optString
            // then gives an empty string.
            for (int i = hostCalls.size() - 1; i >= 0; i--) {
                if (methodId.equals(hostCalls.get(i).optString("methodId"))) {
                    return hostCalls.get(i);
                }
            }
        }
        return null;
    }

    /** The host's login channel: it receives what the plug-in asks of the host through ntExtendFunc. */
    private final class LoginChannel extends SdkBase {
        LoginChannel(Activity activity) {
            super(activity);
        }

        /**
         * Reports success at once, which start() then sees as "finishInit 0".
         */
        @Override
        public void init(OnFinishInitListener listener) {
            listener.finishInit(0);
        }

        @Override
        public void extendFunc(String json) {
            try {
                // Every request the module sends the host is kept as parsed JSON; a body that is
                // not JSON fails the test.
                hostCalls.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void logout() {
        }

        @Override
        public void openManager() {
        }

        @Override
        public void checkOrder(OrderInfo orderInfo) {
        }

        @Override
        public void upLoadUserInfo() {
        }

        @Override
        public String getLoginUid() {
            return "";
        }

        @Override
        public String getLoginSession() {
            return "";
        }

        @Override
        public String getChannel() {
            return "netease";
        }

        @Override
        protected String getUniSDKVersion() {
            return "1.0";
        }
    }
}
