/*
 * Plays both the game side and the DouYin side of the share flow for Robolectric tests. The
 * constructor clears static callback and FileProvider caches by reflection and installs a game
 * callback that keeps only shareFinished and douyinshare answers. It then boots the host SDK.
 * install() registers an activity for the share and authorize actions, and next() and request()
 * pull started intents in order. answer() turns a response into extras, launches the app's
 * callback activity with them and checks that the app is relaunched with ACTION_MAIN.
 */
package com.netease.ntunisdk.douyinapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.netease.mpay.callback.ApiEventManager;
import com.netease.mpay.callback.DouYinApiActivity;
import com.netease.mpay.callback.Platform;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tests' DouYin app and game: the host boots with the config's plug-ins (a new process: no
 * listeners, no callbacks), the game hears shareFinished and the share plug-in's answers, and the
 * DouYin app takes the requests and answers through the app's callback activity.
 */
public class DouYinApp {
    /**
     * Package the requests must target; install registers the entry activity under it.
     */
    public static final String PACKAGE = "com.ss.android.ugc.aweme";
    public final Application app = RuntimeEnvironment.getApplication();
    /** What the game heard: "shareFinished true", or the share plug-in's extendFuncCall JSON. */
    public final List<String> heard = new ArrayList<>();

    public DouYinApp() throws Exception {
        // These private static maps would otherwise keep callbacks and file roots from an earlier
        // test in the same JVM, so they are emptied by reflection.
        Field callbacks = ListenerManager.class.getDeclaredField("mCallbacks");
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(null)).clear();
        // The FileProviders' roots are this test's dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ApiEventManager.getInstance().clearListeners(Platform.DOUYIN);
        ApiEventManager.getInstance().clearListeners(Platform.WECHAT);
        // Other callbacks are dropped, so heard holds only what the share tests compare.
        SdkMgr.setGameCallback((name, data) -> {
            if ("shareFinished".equals(name)) {
                heard.add(name + " " + data);
            } else if ("extendFuncCall".equals(name) && data.contains("\"douyinshare\"")) {
                heard.add(data);
            }
        });
        SdkMgr.init(Robolectric.buildActivity(Activity.class).setup().get());
        SdkMgr.getInst().ntInit(null);
        // Runs the work posted during ntInit before any test sends a request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the DouYin app with its share and authorize entries. */
    public void install() {
        // An entry activity plus a filter with both actions lets intent resolution find a handler
        // for SHARE and AUTHORIZE in the DouYin package.
        ComponentName entry = new ComponentName(PACKAGE, PACKAGE + ".OpenEntryActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(entry);
        IntentFilter filter = new IntentFilter("com.bytedance.sdk.open.action.SHARE");
        filter.addAction("com.bytedance.sdk.open.action.AUTHORIZE");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(entry, filter);
    }

    /** The activities started so far and not taken yet, oldest first. */
    private final List<Intent> started = new ArrayList<>();

    private void collect() {
        List<Intent> newest = new ArrayList<>();
        // Each intent pulled is put at the front of the batch, reversing the order the shadow
        // hands them out, so started stays oldest first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            newest.add(0, intent);
        }
        started.addAll(newest);
    }

    /** The next activity started (by the app, its plug-ins or the DouYin app), waiting up to 5 s for background work. */
    public Intent next() throws InterruptedException {
        // 250 rounds with 20 ms sleeps give the 5 s limit; null means nothing was started in that
        // time.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            collect();
            if (!started.isEmpty()) {
                return started.remove(0);
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The next request that reached the DouYin app, with its action. */
    public Bundle request(String action) throws InterruptedException {
        Intent intent = next();
        // Fails unless the next started intent carries the expected action and targets the DouYin
        // package.
        assertEquals("com.bytedance.sdk.open.action." + action, intent.getAction());
        assertEquals(PACKAGE, intent.getPackage());
        return intent.getExtras();
    }

    /** The DouYin app answers a request: it starts the caller's entry activity with the response; the app comes back. */
    public Activity answer(Bundle request, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The request names the caller's package and entry class, and the answer is aimed at
        // exactly that component.
        Intent intent = new Intent().setClassName(request.getString("_douyin_params_caller_package"),
                request.getString("_douyin_params_caller_entry")).putExtras(extras);
        // targetActivity is set when the resolved entry is an alias, so this requires the caller's
        // entry to be an alias of DouYinApiActivity.
        assertEquals(DouYinApiActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        Activity callback = Robolectric.buildActivity(DouYinApiActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The app is brought back.
        collect();
        // The first intent started after the callback must be the ACTION_MAIN relaunch of this
        // app; remove(0) throws if nothing was started.
        Intent back = started.remove(0);
        assertEquals(Intent.ACTION_MAIN, back.getAction());
        assertEquals(app.getPackageName(), back.getPackage());
        return callback;
    }

    /** The last answer of the share plug-in with this methodId. */
    public JSONObject last(String methodId) throws Exception {
        for (int i = heard.size() - 1; i >= 0; i--) {
            // Only entries starting with "{" are parsed, which skips the "shareFinished ..."
            // strings.
            if (heard.get(i).startsWith("{") && methodId.equals(new JSONObject(heard.get(i)).optString("methodId"))) {
                return new JSONObject(heard.get(i));
            }
        }
        return null;
    }
}
