/*
 * Tests login through another installed app. The page opens an https link handled by that app; its
 * url parameter carries an inner URI with the stored ursPid, a callback URI into this app and a
 * sign value. The other app answers by opening the callback on MpayActivity with a code, which the
 * page exchanges with MpayServer before finishing with a login of type 24. Without an app that
 * handles the link, the page shows a failure toast and cancels.
 */
package com.netease.mpay.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import com.netease.mpay.AppContext;
import com.netease.mpay.MpayActivity;
import com.netease.mpay.Pages;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.standin.MpayServer;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrCodeAuthDashenLoginActivityTest {
    private MpayServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new MpayServer("mk_g1");
        System.setProperty("mpay.server.address", server.address());
        AppContext.appInfo = new AppContext.AppInfo("mk_g1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        User user = new User();
        // The stored ursPid comes back as the p parameter; the space checks that it survives URL
        // encoding.
        user.ursPid = "pid 1";
        new StorageManager(game, "g1").getUserData().save(user);
        // The game is a signed app.
        PackageInfo own = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        // The expected sign value below is checked with this signature in place.
        own.signingInfo = new SigningInfo();
        shadowOf(own.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mpay.server.address");
        AppContext.appInfo = null;
    }

    private Activity openPage() throws Exception {
        ScanCodeLauncher.launch(game, ScanCodeLauncher.ActivityTarget.QrCodeAuthDashenLoginActivity, new LoginParams("g1", null), null, 1);
        return Pages.open(game);
    }

    @Test
    public void theOtherAppsAnswerLogsIn() throws Exception {
        // The other app opens its links.
        ComponentName app = new ComponentName("com.netease.gl", "com.netease.gl.LinkActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        // Only https links to links.example resolve to the other app; the second test registers no
        // such filter and the login fails.
        links.addDataAuthority("links.example", null);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(app, links);

        Activity page = openPage();
        // The started VIEW intent's data is the outer link, and its url parameter holds the inner
        // URI.
        Uri link = shadowOf(page).getNextStartedActivity().getData();
        Uri inner = Uri.parse(link.getQueryParameter("url"));
        assertEquals("pid 1", inner.getQueryParameter("p"));
        assertEquals("neteasempayg0://login/qrcode_auth", inner.getQueryParameter("callback"));
        assertEquals("5289df737df57326fcdd22597afb1fac", inner.getQueryParameter("sign"));

        MpayServer.Account account = server.newAccount("13700001111");
        // The answer opens the callback URI with a code the server issued for the account;
        // MpayActivity takes it and finishes at once.
        Activity answer = Pages.open(new Intent(Intent.ACTION_VIEW, Uri.parse("neteasempayg0://login/qrcode_auth?code="
                + server.issueGlCode(account.userId))).setClass(game, MpayActivity.class));
        assertTrue(answer.isFinishing());
        // The page exchanges the code with the server in the background, so the test waits until
        // it finishes.
        Pages.await(page::isFinishing);
        assertEquals(account.userId, ((LoginResult) Pages.result(page)).userId);
        // Type 24 is both returned to the game and saved on the stored account.
        assertEquals(24, ((LoginResult) Pages.result(page)).loginType);
        assertEquals(24, new StorageManager(game, "g1").getAccountRecords().loadAccount().loginType);
        // a second quick login opens the link again
        Uri again = shadowOf(openPage()).getNextStartedActivity().getData();
        assertEquals("pid 1", Uri.parse(again.getQueryParameter("url")).getQueryParameter("p"));
    }

    @Test
    public void withoutTheOtherAppTheLoginFails() throws Exception {
        Activity page = openPage();
        // No app resolves the link, so the page shows the failure toast and returns CancelResult.
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertTrue(Pages.result(page) instanceof CancelResult);
    }
}
