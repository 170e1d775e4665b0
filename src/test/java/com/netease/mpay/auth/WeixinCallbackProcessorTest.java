/*
 * Checks that WeChat SendAuth responses given to WeixinHandlerActivity's callback processor become
 * login broadcasts, and that other response types just close the callback activity. The answer
 * helper builds a response carrying either a freshly issued state or a forged one, and returns the
 * newest broadcast as code and message.
 */
package com.netease.mpay.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.netease.mpay.callback.ApiEventManager;
import com.netease.mpay.callback.Platform;
import com.netease.mpay.callback.WeixinApiActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeixinCallbackProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String answer(Activity callback, int errCode, boolean validState) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "wx-code";
        // A valid state comes from AuthStateChecker, as at the start of a login; "forged" was
        // never issued.
        resp.state = validState ? new AuthResultBroadcaster.AuthStateChecker(app).newState() : "forged";
        WeixinHandlerActivity.getCallbackProcessor().handleWXResp(callback, resp);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.netease.mpay.auth.WeixinAuthBroadCast", last.getAction());
        return last.getIntExtra(AuthResultBroadcaster.EXTRA_CODE, -1) + " " + last.getStringExtra(AuthResultBroadcaster.EXTRA_MESSAGE);
    }

    @Test
    public void weChatsAnswerBecomesTheLoginResult() {
        // A new process: no listeners yet (the share plug-in registers one at init).
        ApiEventManager.getInstance().clearListeners(Platform.WECHAT);
        // Registering the app adds exactly one WECHAT listener, counted after clearing earlier
        // ones.
        WeixinHandlerActivity.registerApp("wx-app");
        assertEquals(1, ApiEventManager.getInstance().getListenerCount(Platform.WECHAT));
        Activity callback = Robolectric.buildActivity(WeixinApiActivity.class).setup().get();

        // Mapping shown here: ERR_OK with a valid state gives 0 and the code, user cancel gives 2,
        // denial gives 3, and a forged state gives 1 even when the response reports success.
        assertEquals("0 wx-code", answer(callback, BaseResp.ErrCode.ERR_OK, true));
        assertTrue(callback.isFinishing());
        assertEquals("2 登录失败", answer(callback, BaseResp.ErrCode.ERR_USER_CANCEL, true));
        assertEquals("3 登录失败", answer(callback, BaseResp.ErrCode.ERR_AUTH_DENIED, true));
        assertEquals("1 登录失败", answer(callback, BaseResp.ErrCode.ERR_OK, false));

        Activity pay = Robolectric.buildActivity(WeixinApiActivity.class).setup().get();
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        // A PayResp is no login answer: the activity finishes but no broadcast is sent, as the
        // unchanged count shows.
        WeixinHandlerActivity.getCallbackProcessor().handleWXResp(pay, new PayResp());
        assertTrue(pay.isFinishing());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }
}
