/*
 * Drives the guest bind page from a saved guest record and a saved login config whose type 1 entry
 * supplies the page's title, content and tips. The page opens either skinned, on the plug-in
 * proxy, or plain. The guest's choice should be stored back on the record and returned to the
 * game, while an unknown guest is forwarded to the QR code login.
 */
package com.netease.mpay.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.MpayActivity;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.MpayPluginActivity;
import com.netease.mpay.Pages;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.server.response.LoginConfig;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.view.content.GuestBindView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuestBindActivityTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // SdkContext must be initialized for g1 before the page reads its storage.
        SdkContext.getInstance().init(game, "g1", "key", new MpayConfig());
        AccountRecord guest = new AccountRecord();
        guest.userId = "u9";
        guest.accessToken = "t9";
        // loginType 1 matches the key under types in the saved config, which selects the texts
        // shown.
        guest.loginType = 1;
        // Saved under the key guest9, the uid the page looks up from LoginParams.
        new StorageManager(game, "g1").getAccountRecords().save(guest, "guest9", false);
        LoginConfig.save(game, "g1", new JSONObject().put("types", new JSONObject().put("1",
                new JSONObject().put("title", "绑定游客账号").put("content", "游客账号换机会丢失").put("tips", "绑定后可用手机登录"))));
    }

    private Activity openPage(String uid, boolean skinned) throws Exception {
        ScanCodeLauncher.launch(game, ScanCodeLauncher.ActivityTarget.GuestBindActivity, new LoginParams("g1", uid),
                new ScanCodeLauncher.LaunchOptions(skinned), 1);
        return Pages.open(game);
    }

    @Test
    public void theGuestsChoiceIsKept() throws Exception {
        // The page on the plug-in proxy (skinned).
        Activity page = openPage("guest9", true);
        assertTrue(page instanceof MpayPluginActivity);
        assertTrue(Pages.texts(page).containsAll(Arrays.asList("绑定游客账号", "游客账号换机会丢失", "绑定后可用手机登录")));
        // Choosing later returns the guest's LoginResult and stores BIND_LATER with a confirmed
        // choice on the record.
        Pages.click(page, "暂不绑定");
        assertEquals("u9", ((LoginResult) Pages.result(page)).userId);
        AccountRecord kept = new StorageManager(game, "g1").getAccountRecords().findRecord("guest9");
        assertEquals(GuestBindView.BIND_LATER, kept.bindStatus);
        assertTrue(kept.bindConfirmed);
    }

    @Test
    public void closingCancelsAndAnUnknownGuestGoesToTheQrCodeLogin() throws Exception {
        Activity page = openPage("guest9", false);
        // Closing returns a CancelResult without any login.
        Pages.click(page, "关闭");
        assertTrue(Pages.result(page) instanceof CancelResult);

        // With no record for nobody, the page finishes and starts MpayActivity for
        // QrCodeLoginActivity with FLAG_ACTIVITY_FORWARD_RESULT, so that page's result goes
        // straight to the game.
        page = openPage("nobody", false);
        assertTrue(page.isFinishing());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MpayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals("QrCodeLoginActivity", next.getStringExtra("mpay_activity_target"));
    }
}
