/*
 * Checks how WeixinApiActivity handles what WeChat sends back to the app. A share response tells
 * the game whether the share succeeded, and a ShowMessageFromWX request becomes a deep link to
 * UniDeepLinkActivity, which passes the link to the game callback. fromWeChat sends the bundle
 * through the WeChat SDK's own MMessageActV2 channel and then builds the activity from the intent
 * that channel started, so the activity parses an intent made by the SDK itself. DouYinApp
 * provides the app context and records what the game heard.
 */
package com.netease.ntsharesdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.netease.mpay.callback.WeixinApiActivity;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.deeplink.UniDeepLinkActivity;
import com.netease.ntunisdk.douyinapi.DouYinApp;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeixinShareListenerTest {
    /** WeChat's message to the app's entry activity, as the WeChat SDK's channel builds it. */
    private static Activity fromWeChat(DouYinApp game, Bundle message) {
        message.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.app.getPackageName();
        args.content = "weixin://sendresp?appid=wx0000000000000001";
        args.bundle = message;
        MMessageActV2.send(game.app, args);
        // Under Robolectric, send only records the start, so the intent is taken from the shadow
        // application and the activity is built from it by hand. The idle then runs whatever the
        // activity posted while handling it.
        Intent intent = shadowOf(game.app).getNextStartedActivity();
        Activity entry = Robolectric.buildActivity(WeixinApiActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void weChatsShareAnswerEndsTheGamesShare() throws Exception {
        DouYinApp game = new DouYinApp();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Activity entry = fromWeChat(game, bundle);
        // A response left with its default error code counts as a successful share and is reported
        // at once.
        assertEquals(Arrays.asList("shareFinished true"), game.heard);
        // The entry activity stays open at first and finishes only after 500 ms of simulated time.
        assertFalse(entry.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(entry.isFinishing());

        // The same bundle is refilled with the cancel code, and a cancelled share is reported as
        // false.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.toBundle(bundle);
        fromWeChat(game, bundle);
        assertEquals(Arrays.asList("shareFinished true", "shareFinished false"), game.heard);
    }

    @Test
    public void aMessageFromWeChatOpensTheGamesDeepLink() throws Exception {
        DouYinApp game = new DouYinApp();
        WXMediaMessage message = new WXMediaMessage();
        message.messageExt = "room=7";
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = message;
        req.openId = "o1";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        Activity entry = fromWeChat(game, bundle);
        Intent link = shadowOf(game.app).getNextStartedActivity();
        assertEquals("com.netease.ntunisdk.base.deeplink.UniDeepLinkActivity", link.getComponent().getClassName());
        assertEquals(Uri.parse("ntes://game.mobile/unisdk?room=7&wxOpenid=o1"), link.getData());
        // Unlike a share response, a message finishes the entry activity at once, with no delay.
        assertTrue(entry.isFinishing());
        // The host's deep-link screen is the app's, and hands the link to the game.
        assertNotNull(game.app.getPackageManager().resolveActivity(link, 0));
        List<String> heard = new ArrayList<>();
        // The game callback is set before the deep-link screen starts, so its deepLink event is
        // caught. The screen finishes once it has passed the link on.
        SdkMgr.setGameCallback((name, data) -> heard.add(name + " " + data));
        Activity screen = Robolectric.buildActivity(UniDeepLinkActivity.class, link).setup().get();
        assertEquals(Arrays.asList("deepLink ntes://game.mobile/unisdk?room=7&wxOpenid=o1"), heard);
        assertTrue(screen.isFinishing());
    }
}
