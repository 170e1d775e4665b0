/*
 * Exercises the scan-code page against a local MpayServer: a login code should lead to the login
 * confirmation page, an order to the pay page, and refusals end the flow with a finish code. Each
 * test points the SDK at the server through a system property and AppContext.appInfo, both cleared
 * in tearDown. The scan helper wires every callback of ScanCodeIntent into heard, so each test
 * asserts the whole ordered sequence the game was told.
 */
package com.netease.mpay.codescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.netease.mpay.AppContext;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.Pages;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.User;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.intent.PayResult;
import com.netease.mpay.intent.ScanCodeIntent;
import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.standin.MpayServer;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanCodePresenterTest {
    private MpayServer server;
    private Activity game;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MpayServer("mk_g1");
        // The property and appInfo are global, which is why tearDown restores both after each
        // test.
        System.setProperty("mpay.server.address", server.address());
        AppContext.appInfo = new AppContext.AppInfo("mk_g1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mpay.server.address");
        AppContext.appInfo = null;
    }

    /** The scan-code page for what the game scanned, with the game's callbacks. */
    private Activity scan(ScanCodeIntent.ScanRequest request, boolean allowLogin) throws Exception {
        ScanCodeIntent data = new ScanCodeIntent("g1", "s1", "activity-1", request);
        // Each callback adds a tagged entry, so heard shows which path fired and in what order.
        data.finishListener = code -> heard.add("finish " + code);
        data.callback = (userId, byUser) -> heard.add("logout " + userId);
        // The first flag is allowLogin; one test passes false to see a login code refused.
        data.options = new ScanCodeIntent.Options(allowLogin, true, true, true, new ScanCodeIntent.InnerOptionsCallback() {
            @Override
            public void onFetchOrder(String orderId, String extInfo, String userId) {
                heard.add("order " + orderId + " " + userId);
            }

            @Override
            public void onLoginSuccess(User user) {
                heard.add("login " + user.uid);
            }
        });
        ScanCodeLauncher.launch(game, ScanCodeLauncher.ActivityTarget.ScanCodeActivity, data, null, 1);
        return Pages.open(game);
    }

    private String qrCode() {
        MpayServer.QrCode qr = new MpayServer.QrCode();
        qr.uuid = "uuid1";
        // Long.MAX_VALUE keeps the code from expiring; putting it in qrCodes makes the server know
        // uuid1.
        qr.expiresAt = Long.MAX_VALUE;
        server.qrCodes.put(qr.uuid, qr);
        return qr.uuid;
    }

    private AccountRecord logIn(MpayServer.Account account) {
        AccountRecord login = new AccountRecord();
        login.userId = account.userId;
        login.accessToken = account.token;
        login.isLoggedIn = true;
        // Stores the account as logged in for game g1; saving a second one makes that the current
        // account, which the pay test relies on.
        new StorageManager(game, "g1").getAccountRecords().save(login, account.userId, true);
        return login;
    }

    @Test
    public void aScannedLoginCodeOpensTheLoginConfirmationAndItsLoginReachesTheGame() throws Exception {
        Activity page = scan(new ScanCodeIntent.LoginScanRequest(qrCode()), true);
        // The presenter calls the server in the background, so the test waits until it starts the
        // confirmation for a result.
        Pages.await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent confirm = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("ScanCodeLoginActivity", confirm.getStringExtra("mpay_activity_target"));
        // The server now marks the scanned code with status 1.
        assertEquals(1, server.qrCodes.get("uuid1").status);

        AccountRecord account = new AccountRecord();
        account.userId = "u3";
        // RESULT_OK with a LoginResult makes the page finish and pass the user to onLoginSuccess;
        // no finish code is reported on this path.
        shadowOf(page).receiveResult(confirm, Activity.RESULT_OK, new LoginResult(account).toIntent());
        assertTrue(page.isFinishing());
        assertEquals("[login u3]", heard.toString());
    }

    @Test
    public void aPaidOrderGoesToTheGameAndALogoutMeanwhileIsReported() throws Exception {
        // The pay path needs an initialized SdkContext for game g1.
        SdkContext.getInstance().init(game, "g1", "key", new MpayConfig());
        AccountRecord before = logIn(server.newAccount("13600001111"));
        MpayServer.Order order = new MpayServer.Order();
        order.id = "o1";
        order.gameId = "g1";
        // The order belongs to the first account, so the server serves it for that user.
        order.userId = before.userId;
        server.orders.put(order.id, order);

        Activity page = scan(new ScanCodeIntent.OrderScanRequest("o1", "x"), true);
        Pages.await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent pay = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("ScanCodePayActivity", pay.getStringExtra("mpay_activity_target"));
        // On the pay page another account logs in and pays.
        AccountRecord after = logIn(server.newAccount("13600002222"));
        shadowOf(page).receiveResult(pay, Activity.RESULT_OK, new PayResult().toIntent());
        assertEquals("[logout " + before.userId + ", order o1 " + after.userId + "]", heard.toString());
    }

    @Test
    public void whatTheGameForbidsOrTheServerRefusesEndsTheFlow() throws Exception {
        // With login forbidden the page finishes by itself, heard as finish 5; a null request
        // finishes at once with 999.
        Pages.await(scan(new ScanCodeIntent.LoginScanRequest(qrCode()), false)::isFinishing);
        assertTrue(scan(null, true).isFinishing());
        // The server does not know this uuid, so the page shows an expired-code dialog, and its
        // positive button finishes with 999 again.
        scan(new ScanCodeIntent.LoginScanRequest("unknown"), true);
        Pages.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("二维码已过期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[finish 5, finish 999, finish 999]", heard.toString());
    }
}
