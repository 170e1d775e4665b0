/*
 * Exercises the SdkContext singleton. It covers the login-flow state set by startLogin,
 * recordLogin and setNetworkState, and how callbackLoginFailed and callbackLoginSuccess report
 * that state through an AuthenticationCallback. It also covers how queryApiFlag answers from
 * settings saved in module storage. Recorder keeps the last callback's arguments, with code
 * starting at -1 so that a failure never reported stays visible. Because getInstance returns a
 * shared object, each test calls init first.
 */
package com.netease.mpay.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.mpay.AuthenticationCallback;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.User;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkContextTest {
    static class Recorder implements AuthenticationCallback {
        User user;
        int code = -1;
        String message;

        @Override
        public void onLoginSuccess(User user) {
            this.user = user;
        }

        @Override
        public void onLoginFailed(int code, String message, LoginData loginData) {
            this.code = code;
            this.message = message;
        }
    }

    @Test
    public void loginStateAndCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkContext ctx = SdkContext.getInstance();
        ctx.init(activity, "g1", "key", new MpayConfig());
        // Clears any login state the shared instance kept from an earlier test.
        ctx.clearLoginState();
        Recorder r = new Recorder();

        ctx.startLogin();
        assertTrue(ctx.isInLoginFlow());
        // The flow has started but no login is recorded yet, and the failure code reported is 2.
        ctx.callbackLoginFailed(r);
        assertEquals(2, r.code);

        // After recordLogin(2, false) and network state 22, the reported code becomes 1 and the
        // message names MOBILE, so the network state reaches the failure message.
        ctx.recordLogin(2, false);
        ctx.setNetworkState(22);
        ctx.callbackLoginFailed(r);
        assertEquals(1, r.code);
        assertEquals("Login failed: MOBILE", r.message);

        LoginSuccessResponse login = new LoginSuccessResponse();
        login.userId = "u1";
        User user = new User(new LoginResult(login));
        ctx.callbackLoginSuccess(r, user);
        assertSame(user, r.user);
        // The success callback passes on the same User object, and its extLoginData.networkErrCode
        // reads 5 afterwards.
        assertEquals(5, user.extLoginData.networkErrCode);

        // clearLoginState ends the flow and resets the last login type to 0.
        ctx.clearLoginState();
        assertFalse(ctx.isInLoginFlow());
        assertEquals(0, ctx.getLastLoginType());
    }

    @Test
    public void apiFlagsReadTheStoredSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkContext ctx = SdkContext.getInstance();
        ctx.init(activity, "g2", "key", new MpayConfig());
        // With nothing saved yet for game g2, the iOS checkstand flag reads "0".
        assertEquals("0", ctx.queryApiFlag("isIosCheckstandOpen"));
        // Flags are read from what module storage holds at call time. After this save,
        // ios_checkstand_flag 1 gives "1" and the saved h5_checkstand_config gives
        // isConfigH5Checkstand "1". Flags with no saved key stay "0", and an unknown name returns
        // an empty string.
        new StorageManager(activity, "g2").getModuleStorage().save(new org.json.JSONObject(
                "{\"ios_checkstand_flag\":1,\"h5_checkstand_config\":\"{\\\"url\\\":\\\"https://pay.example\\\"}\"}"));
        assertEquals("1", ctx.queryApiFlag("isIosCheckstandOpen"));
        assertEquals("0", ctx.queryApiFlag("isHmCheckstandOpen"));
        assertEquals("1", ctx.queryApiFlag("isConfigH5Checkstand"));
        assertEquals("0", ctx.queryApiFlag("isSupportNCGPay"));
        assertEquals("", ctx.queryApiFlag("unknown"));
    }
}
