/*
 * Drives the QR-code login page end to end against a local MpayServer. setUp points the module at
 * that server through a system property and registers this device's key there. openPage launches
 * the page from a plain host activity, and each test then waits on the page's texts and views
 * while the server moves the code through its states. The first test follows scan then confirm to
 * a finished page whose result token and saved account match the server's account. The second
 * makes codes expire at once and checks that the refresh control asks the server for a second
 * code.
 */
package com.netease.mpay.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.netease.mpay.AppContext;
import com.netease.mpay.Pages;
import com.netease.mpay.R;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.intent.QrCodeParams;
import com.netease.mpay.standin.MpayServer;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeLoginActivityTest {
    private MpayServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new MpayServer("mk_g1");
        // Set before any page opens; tearDown clears it and resets appInfo so later test classes
        // in the same JVM start without either.
        System.setProperty("mpay.server.address", server.address());
        AppContext.appInfo = new AppContext.AppInfo("mk_g1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The module's start registered this device's key with the server.
        DeviceInfo device = new StorageManager(game, "g1").getDeviceStorage().read();
        server.deviceKeys.put(device.deviceId, device.key);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mpay.server.address");
        AppContext.appInfo = null;
    }

    private Activity openPage() throws Exception {
        ScanCodeLauncher.launch(game, ScanCodeLauncher.ActivityTarget.QrCodeLoginActivity, new QrCodeParams("g1", null), null, 1);
        return Pages.open(game);
    }

    @Test
    public void aScannedAndConfirmedCodeLogsIn() throws Exception {
        Activity page = openPage();
        Pages.await(() -> page.findViewById(R.id.netease_mpay__qrcode_image) != null);
        assertNotNull(((ImageView) page.findViewById(R.id.netease_mpay__qrcode_image)).getDrawable());
        assertTrue(Pages.texts(page).contains("请用手机扫描二维码登录"));
        // Takes the first uuid the server holds, which is the code the page has just requested and
        // is showing.
        String uuid = server.qrCodes.keySet().iterator().next();

        server.scanQrCode(uuid);
        Pages.wait(2);
        Pages.await(() -> Pages.texts(page).contains("已扫码，请在手机上确认登录"));

        MpayServer.Account account = server.newAccount("13900002222");
        server.confirmQrCode(uuid, account.userId);
        Pages.wait(2);
        Pages.await(page::isFinishing);
        // The page's result must carry the server account's token, and the account must also be
        // saved as the loaded account for g1.
        assertEquals(account.token, ((LoginResult) Pages.result(page)).token);
        assertEquals(account.userId, new StorageManager(game, "g1").getAccountRecords().loadAccount().userId);
    }

    @Test
    public void anExpiredCodeOffersANewOne() throws Exception {
        // With a negative lifetime the first code is reported as expired, which is the text
        // awaited below; the lifetime is set back to 120 before the refresh so the second code
        // stays valid.
        server.qrLifetimeSeconds = -1;
        Activity page = openPage();
        Pages.await(() -> Pages.texts(page).contains("二维码已过期"));
        server.qrLifetimeSeconds = 120;
        Pages.click(page, "刷新二维码");
        Pages.await(() -> page.findViewById(R.id.netease_mpay__qrcode_image) != null);
        // Two create calls are counted: the one made when the page opened and the one made by the
        // refresh click.
        assertEquals(2, server.hits.get("/api/qrcode/create_login").intValue());
    }
}
