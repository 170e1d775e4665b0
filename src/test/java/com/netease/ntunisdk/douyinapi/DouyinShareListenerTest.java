/*
 * Runs the DouYin authorize flow end to end through DouYinApp. The game asks the douyinshare
 * channel to authorize, the DouYin side receives an AUTHORIZE request and answers it, and the test
 * reads the answer the game heard. It also checks how long the callback activity lives. After a
 * real answer it stays open until the clock moves on, and for an intent carrying no answer it
 * finishes during creation.
 */
package com.netease.ntunisdk.douyinapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.netease.mpay.callback.DouYinApiActivity;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DouyinShareListenerTest {
    @Test
    public void theAuthAnswerReachesTheGameAndTheCallbackScreenCloses() throws Exception {
        DouYinApp douyin = new DouYinApp();
        douyin.install();
        // The plug-in is expected to start an AUTHORIZE intent to the DouYin package, which
        // request() then pulls.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"douyinshare\",\"methodId\":\"authorize\"}");
        Bundle request = douyin.request("AUTHORIZE");

        Authorization.Response ok = new Authorization.Response();
        ok.authCode = "ac1";
        Activity callback = douyin.answer(request, ok);
        JSONObject answer = douyin.last("authorize");
        assertEquals("ac1", answer.getString("authCode"));
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(0, answer.getInt("respCode"));
        // The answer has already reached the game, but the callback screen only finishes after the
        // main looper's clock has moved on; one second is enough.
        assertFalse(callback.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(callback.isFinishing());

        // The same request is answered again with errorCode -2, and the authCode set on it must
        // not be passed on to the game.
        Authorization.Response denied = new Authorization.Response();
        denied.errorCode = -2;
        denied.authCode = "ignored";
        douyin.answer(request, denied);
        answer = douyin.last("authorize");
        assertFalse(answer.has("authCode"));
        // The error code is forwarded unchanged.
        assertEquals(-2, answer.getInt("errorCode"));
    }

    @Test
    public void anIntentWithoutAnAnswerClosesTheCallbackScreenAtOnce() throws Exception {
        DouYinApp douyin = new DouYinApp();
        // A bare intent with no response extras.
        Activity callback = Robolectric.buildActivity(DouYinApiActivity.class, new Intent(douyin.app, DouYinApiActivity.class)).setup().get();
        assertTrue(callback.isFinishing());
        // Nothing reaches the game for an intent without an answer.
        assertEquals(0, douyin.heard.size());
    }
}
