/*
 * Verifies how a DouYin authorization response, delivered as an activity intent, becomes a login
 * result broadcast. The answer helper packs an Authorization.Response into extras the way the SDK
 * does, and lastResult reads the newest broadcast as code and message. A state from
 * AuthStateChecker works only once: a replayed or missing state gives failure code 1. setUp clears
 * the processor singleton by reflection and the DOUYIN listeners, so each test starts without
 * either.
 */
package com.netease.mpay.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.callback.ApiEventManager;
import com.netease.mpay.callback.DouYinApiActivity;
import com.netease.mpay.callback.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DouYinCallbackProcessorTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Config key 21 carries the client key; tearDown clears it again.
        ThirdPartySupport.setConfigValue(21, "dy-client-key");
        // A new process: no processor yet.
        Field instance = DouYinCallbackProcessor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApiEventManager.getInstance().clearListeners(Platform.DOUYIN);
    }

    @After
    public void tearDown() {
        ThirdPartySupport.setConfigValue(21, null);
    }

    /** The DouYin app's answer to a login, as it starts the app's callback activity. */
    private Intent answer(Class<? extends Activity> to, int errorCode, String authCode, String state) {
        Authorization.Response resp = new Authorization.Response();
        resp.errorCode = errorCode;
        resp.authCode = authCode;
        resp.state = state;
        Bundle extras = new Bundle();
        // toBundle writes the response under the SDK's own extra keys, so the activity parses it
        // like a real answer.
        resp.toBundle(extras);
        return new Intent(app, to).putExtras(extras);
    }

    /** The last login result broadcast: "code message". */
    private String lastResult() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is read; earlier ones stay in the list, which the final count
        // in the second test relies on.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.netease.mpay.auth.DouYinAuthBroadCast", last.getAction());
        // Code, a space, then the message; -1 means the code extra was absent.
        return last.getIntExtra(AuthResultBroadcaster.EXTRA_CODE, -1) + " " + last.getStringExtra(AuthResultBroadcaster.EXTRA_MESSAGE);
    }

    @Test
    public void theRelayedAnswerOfTheLastRequestLogsIn() {
        // Creating the processor first gives DouYinApiActivity someone to relay the answer to.
        DouYinCallbackProcessor.getInstance();
        // A fresh state, as issued when a login request starts; the answer must carry it back.
        String state = new AuthResultBroadcaster.AuthStateChecker(app).newState();
        Activity callback = Robolectric.buildActivity(DouYinApiActivity.class, answer(DouYinApiActivity.class, 0, "ac1", state)).setup().get();
        // Success broadcasts code 0 with the auth code as message, and the callback activity
        // finishes.
        assertEquals("0 ac1", lastResult());
        assertTrue(callback.isFinishing());

        // The same answer again: its state was used.
        Robolectric.buildActivity(DouYinApiActivity.class, answer(DouYinApiActivity.class, 0, "ac1", state)).setup();
        // The first answer used up this state, so the replay fails with code 1.
        assertEquals("1 登录失败", lastResult());
    }

    @Test
    public void theHandlerActivityReportsFailuresWithoutTheProcessorsPage() {
        String state = new AuthResultBroadcaster.AuthStateChecker(app).newState();
        // DouYinHandlerActivity handles the answer itself: error code -2 becomes failure code 1.
        Robolectric.buildActivity(DouYinHandlerActivity.class, answer(DouYinHandlerActivity.class, -2, null, state)).setup();
        assertEquals("1 登录失败", lastResult());
        // An intent with no response extras also reports failure; each start gives exactly one
        // broadcast, two in all.
        Robolectric.buildActivity(DouYinHandlerActivity.class, new Intent(app, DouYinHandlerActivity.class)).setup();
        assertEquals("1 登录失败", lastResult());
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }
}
