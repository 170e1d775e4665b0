/*
 * Checks the registration web page. openPage launches it from a host activity with the given
 * LoginParams, and webView takes the WebView out of the page's container. bridge feeds a JSON call
 * to the WebView's chrome client as an alert, which is how the page script reaches the module. One
 * test checks the loaded URL's path and its passed-through query, then sends onUserLogin and reads
 * the token from the page result. The other opens a guest bind, checks the bound user id in the
 * URL, and expects closeWindow to end in a cancel.
 */
package com.netease.mpay.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.netease.mpay.Pages;
import com.netease.mpay.R;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.storage.module.AccountRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterWebActivityTest {
    private Activity game;

    @Before
    public void setUp() {
        // No server is started in this class; the address is only read back as part of the URL the
        // WebView loads.
        System.setProperty("mpay.server.address", "http://127.0.0.1:9");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("mpay.server.address");
    }

    private Activity openPage(LoginParams params) throws Exception {
        ScanCodeLauncher.launch(game, ScanCodeLauncher.ActivityTarget.RegisterWebActivity, params, null, 1);
        return Pages.open(game);
    }

    private static WebView webView(Activity page) {
        // Takes the container's first child as the WebView; if the container holds no child this
        // returns null.
        return (WebView) ((ViewGroup) page.findViewById(R.id.netease_mpay__web_container)).getChildAt(0);
    }

    /** The page calls the module's bridge as its script does (window.NeteaseMpayJSBridge). */
    private static void bridge(WebView view, String call) {
        // The empty anonymous JsResult subclass hands onJsAlert a result object whose confirm and
        // cancel do nothing, so only the message string drives the bridge.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "http://127.0.0.1:9/register2", call, new JsResult(result -> { }) {
        });
    }

    @Test
    public void theRegistrationPageEndsWithItsLogin() throws Exception {
        LoginParams params = new LoginParams("g1", null);
        // webArgs end up in the registration URL's query, as the from=game assert below checks.
        params.webArgs = "from=game";
        Activity page = openPage(params);
        assertTrue(Pages.texts(page).contains("注册账号"));
        Uri loaded = Uri.parse(shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("/register2", loaded.getPath());
        assertEquals("game", loaded.getQueryParameter("from"));

        // arg1 is itself a JSON string, so its quotes are escaped twice: once for the outer JSON
        // and once more for the Java literal.
        bridge(webView(page), "{\"method\":\"onUserLogin\",\"arg1\":\"{\\\"user\\\":{\\\"id\\\":\\\"u5\\\",\\\"token\\\":\\\"t5\\\"}}\"}");
        assertEquals("t5", ((LoginResult) Pages.result(page)).token);
    }

    @Test
    public void aGuestBindsOrClosesThePage() throws Exception {
        LoginParams params = new LoginParams("g1", null);
        params.isGuestBind = true;
        params.guestAccount = new AccountRecord();
        params.guestAccount.userId = "guest1";
        params.guestAccount.accessToken = "gt";
        Activity page = openPage(params);
        // For a guest bind, the guest account's userId is passed in the loaded URL as
        // bind_user_id.
        assertEquals("guest1", Uri.parse(shadowOf(webView(page)).getLastLoadedUrl()).getQueryParameter("bind_user_id"));

        bridge(webView(page), "{\"method\":\"closeWindow\"}");
        assertTrue(Pages.result(page) instanceof CancelResult);
    }
}
