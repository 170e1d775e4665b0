/*
 * Tests the netease_h5_payment plug-in against a PayServer and a CanaryServer. setUp fixes
 * ANDROID_ID, clears the canary record, and resets the static CanaryControlImpl instance so the
 * canary module starts again. It then points UNISDK_JF_GAS3_URL at the pay server, initialises the
 * SDK, and clears replies, so only each test's own callbacks are counted. openCashier builds the
 * UniH5PayActivity that a payment started and fakes its page loading or failing. recorder writes
 * each check result or rollback into checkResults as text.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.epay.sdk.core.EpayHelper;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.h5payment.handler.PayHandler;
import com.netease.ntunisdk.paylib.h5.UniH5PayActivity;
import com.netease.ntunisdk.paylib.h5.webview.H5PayWebView;
import com.netease.ntunisdk.paylib.strategy.H5PayStrategy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CanaryServer;
import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class SdkH5PaymentTest {
    private Application app;
    private PayServer payServer;
    private CanaryServer canaryServer;
    private SdkH5Payment plugin;
    private final List<String> replies = new ArrayList<>();
    private final List<String> checkResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        canaryServer = CanaryServer.start();
        canaryServer.clear();
        Field canary = Class.forName("com.netease.ntunisdk.modules.canary.CanaryControlImpl").getDeclaredField("instance");
        canary.setAccessible(true);
        // Clearing the static instance makes this SDK init create a new canary module that sends
        // its config request again.
        canary.set(null, null);
        payServer = new PayServer(0, "standin-key");
        SdkMgr.setGameCallback((name, data) -> replies.add(name + " " + data));
        SdkMgr.init(app);
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", payServer.baseUrl());
        SdkMgr.getInst().ntInit(null);
        idle();
        plugin = (SdkH5Payment) SdkMgr.getInst().getSdkInstMap().get("netease_h5_payment");
        // Callbacks sent during init are dropped.
        replies.clear();
    }

    @After
    public void tearDown() {
        payServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 2000 × 20 ms = 40 seconds, draining the main looper each round. The final
        // assert turns a timeout into a failure.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The cashier that the payment started, with its page loaded or failed. */
    private Activity openCashier(boolean loads) {
        // Takes the next activity the app started and requires it to be the cashier.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UniH5PayActivity.class.getName(), intent.getComponent().getClassName());
        Activity cashier = Robolectric.buildActivity(UniH5PayActivity.class, intent).setup().get();
        // The cashier's page is the first child of its content view.
        WebView page = (WebView) ((ViewGroup) cashier.findViewById(android.R.id.content)).getChildAt(0);
        if (loads) {
            shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        } else {
            // The load failure is reported to the page's own WebViewClient with code -2 and the
            // page's last loaded URL.
            shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host not found", shadowOf(page).getLastLoadedUrl());
        }
        return cashier;
    }

    private SdkH5Payment.CheckCallback recorder() {
        return new SdkH5Payment.CheckCallback() {
            @Override
            public void onCheckOrderFinish(int errCode, String msg) {
                checkResults.add(errCode + " " + msg);
            }

            @Override
            public void onRollback() {
                checkResults.add("rollback");
            }
        };
    }

    @Test
    public void thePluginsCreationPreInitsThePaymentLibraryAndStartsTheCanaryModule() throws Exception {
        await(() -> !canaryServer.requests.isEmpty());

        JSONObject request = canaryServer.requests.get(0);
        // The canary request carries the device id set in setUp and the PayLib version in sdk_set.
        assertTrue(request.getString("uri").startsWith("/g0/sdk/get_sdk_config_info?"));
        JSONObject body = new JSONObject(request.getString("body"));
        assertEquals("device-1", body.getString("udid"));
        assertEquals("1.1.0", body.getJSONObject("sdk_set").getJSONObject("PayLib").getString("sdk_version"));
    }

    private static H5PayWebView preloadView() {
        try {
            Object strategy = field(PayHandler.getInst(), PayHandler.class, "mStrategy");
            // Reads the private strategy of PayHandler and its preloaded web view; this is null
            // while no strategy exists.
            return strategy == null ? null : (H5PayWebView) field(strategy, H5PayStrategy.class, "preloadWebView");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void h5PaymentPreloadOnceFetchesThePayConfigAndPreloadsItsCashierPage() throws Exception {
        H5PayWebView before = preloadView();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"h5PaymentPreloadOnce\",\"channel\":\"netease_h5_payment\"}");
        // The first call replaces the preloaded view. The second call, without a channel, must not
        // fetch the config again.
        await(() -> preloadView() != before);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"h5PaymentPreloadOnce\"}");

        assertEquals(1, payServer.configRequests.size());
        JSONObject body = new JSONObject(payServer.configRequests.get(0).getString("body"));
        assertEquals("{\"gameid\":\"g0\",\"login_channel\":\"netease\",\"pay_channel\":\"netease\","
                + "\"platform\":\"ad\",\"app_channel\":\"netease\",\"sdk_version\":\"1.0\"}", body.toString());
        assertEquals(payServer.baseUrl() + "/cashier/preload?gameid=g0&pay_channel=netease",
                shadowOf(preloadView().getWebView(app)).getLastLoadedUrl());
        // Preloading sends no callback to the game.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void thePayConfigIsFetchedAgainAfterAFailureAndOnlyWhenAnH5CashierIsOn() throws Exception {
        // A log key that differs from the one the PayServer was built with makes the first fetch
        // fail. The next preload call then fetches again, and the 200 ms sleep lets the first
        // attempt finish.
        SdkMgr.getInst().setPropStr("JF_LOG_KEY", "another-key");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"h5PaymentPreloadOnce\"}");
        await(() -> payServer.configRequests.size() == 1);
        Thread.sleep(200);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"h5PaymentPreloadOnce\"}");
        await(() -> payServer.configRequests.size() == 2);

        // With H5_CHECK_STAND 0, and then with the key cleared and H5_SIGN_CHECK_STAND 1, neither
        // call fetches, so the total stays at 2.
        SdkMgr.getInst().setPropStr("H5_CHECK_STAND", "0");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"h5PaymentPreloadOnce\"}");
        SdkMgr.getInst().setPropStr("JF_LOG_KEY", "");
        SdkMgr.getInst().setPropStr("H5_SIGN_CHECK_STAND", "1");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"h5PaymentPreloadOnce\"}");
        Thread.sleep(200);
        assertEquals(2, payServer.configRequests.size());
    }

    @Test
    public void enableEpayTestEnvSwitchesThePaymentSdksServersAndStopsTheAutoSwitch() {
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"enableEpayTestEnv\",\"channel\":\"netease_h5_payment\"}");
        assertTrue(EpayHelper.isTestEnv());
        // Turning the test environment on also sets the auto-switch property to "0".
        assertEquals("0", SdkMgr.getInst().getPropStr("H5_CASHIER_AUTO_SWITCH_EPAY_URL"));

        // An order without a cashier URL rolls back, and the H5 cashier flag set just before stays
        // on.
        EpayHelper.switchH5Cashier(true);
        plugin.checkOrderWithCallback(new OrderInfo(), recorder());
        assertEquals("[rollback]", checkResults.toString());
        assertTrue(EpayHelper.isH5Cashier());

        // is_test false turns the test environment off, even without a channel.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"enableEpayTestEnv\",\"is_test\":false}");
        assertFalse(EpayHelper.isTestEnv());
    }

    @Test
    public void rawPayOpensTheCashierAndAnswersTheOrdersStatus() throws Exception {
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"rawPay\",\"channel\":\"other\",\"cashier_url\":\"x\"}");
        // A rawPay for another channel starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"rawPay\",\"channel\":\"netease_h5_payment\",\"cashier_url\":\""
                + payServer.cashierUrl("o1") + "\"}");
        // Backing out of a loaded cashier makes the plug-in query the order, and the game gets
        // success with the order's unpaid status.
        openCashier(true).onBackPressed();
        await(() -> !replies.isEmpty());

        assertEquals("extendFuncCall {\"channel\":\"netease_h5_payment\",\"methodId\":\"rawPay\",\"respCode\":0,"
                + "\"respMsg\":\"success\",\"errorCode\":11,\"errorMsg\":\"unpaid\"}", replies.get(0));
    }

    @Test
    public void checkOrderWithCallbackPaysTheOrdersCashierUrlInTheH5Cashier() throws Exception {
        SdkH5Payment.ExtOrderInfo order = new SdkH5Payment.ExtOrderInfo(new OrderInfo());
        order.setDataJson("{\"cashier_url\":\"" + payServer.cashierUrl("o2") + "\"}");
        // isH5SignPay adds "&sign_pay=1" to the cashier URL, and the H5 cashier is switched on
        // although it was off.
        order.isH5SignPay = true;
        EpayHelper.switchH5Cashier(false);

        plugin.checkOrderWithCallback(order, recorder());
        Activity cashier = openCashier(true);
        WebView page = (WebView) ((ViewGroup) cashier.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(payServer.cashierUrl("o2") + "&sign_pay=1", shadowOf(page).getLastLoadedUrl());
        assertTrue(EpayHelper.isH5Cashier());
        // The order is marked paid before backing out, so the status query that follows reports it
        // paid, and the cashier finishes.
        payServer.markPaid("o2");
        cashier.onBackPressed();
        await(() -> !checkResults.isEmpty());

        assertEquals("2 paid", checkResults.get(0));
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void aCashierThatCannotBeShownFallsBackToNativePayUnlessTheOrderAsksForTheError() throws Exception {
        // A plain order without a cashier URL rolls back at once, starts no activity and leaves
        // the H5 cashier off.
        plugin.checkOrderWithCallback(new OrderInfo(), recorder());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(EpayHelper.isH5Cashier());

        OrderInfo order = new OrderInfo();
        order.setDataJson("{\"cashier_url\":\"" + payServer.cashierUrl("o3") + "\"}");
        plugin.checkOrderWithCallback(order, recorder());
        // With a cashier URL but a failed page load, the order rolls back as well.
        openCashier(false);
        idle();

        SdkH5Payment.ExtOrderInfo errorOrder = new SdkH5Payment.ExtOrderInfo(order);
        // Only an order that asks for do_load_fail_cb gets the load error, with code 3 and the
        // page's error code and text, instead of a rollback.
        errorOrder.extraInfos.put("do_load_fail_cb", "true");
        plugin.checkOrderWithCallback(errorOrder, recorder());
        openCashier(false);
        idle();

        assertEquals("[rollback, rollback, 3 load failed: -2 host not found]", checkResults.toString());
        assertTrue(EpayHelper.isH5Cashier());
    }
}
