/*
 * Runs the module's request tasks against a local MpayServer for game g1: SMS verify and ticket
 * login, the QR-code create, poll and exchange chain, pay-order status, device data upload and
 * recovery, and a stopped server. Blocking calls use BaseTask.fetch, which returns a parsed
 * response or throws TaskException. Asynchronous tasks are started by run, which executes them and
 * hands their callback's outcome through a one-slot array to await. into writes either the result
 * or an "ERROR:message" string into that slot, so errors are compared as plain strings. setUp
 * points the module at the server and reads this device's info for the requests.
 */
package com.netease.mpay.task.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.mpay.AppContext;
import com.netease.mpay.login.restore.ExLoginData;
import com.netease.mpay.login.restore.ExLoginInfo;
import com.netease.mpay.server.request.login.SmsLoginRequest;
import com.netease.mpay.server.request.login.TicketLoginRequest;
import com.netease.mpay.server.request.login.VerifySmsRequest;
import com.netease.mpay.server.request.pay.DepositOrderRequest;
import com.netease.mpay.server.request.restore.RecoverDeviceDataRequest;
import com.netease.mpay.server.request.restore.UploadDeviceDataRequest;
import com.netease.mpay.server.response.DepositOrderResp;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.server.response.PayOrderResponse;
import com.netease.mpay.server.response.QrcodeInfoResponse;
import com.netease.mpay.server.response.QrcodeLoginResponse;
import com.netease.mpay.server.response.VerifySmsResponse;
import com.netease.mpay.server.response.restore.RestoreResponse;
import com.netease.mpay.standin.MpayServer;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.task.AuthTask;
import com.netease.mpay.task.QrCodeInfoTask;
import com.netease.mpay.task.QrCodeLoginTask;
import com.netease.mpay.task.QrCodeStatusTask;
import com.netease.mpay.task.TaskCallbacks;
import com.netease.mpay.task.pay.PayOrderTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {
    private MpayServer server;
    private Activity activity;
    private DeviceInfo device;

    @Before
    public void setUp() throws Exception {
        server = new MpayServer("mk_g1");
        // Set before any task runs; tearDown clears it and resets appInfo.
        System.setProperty("mpay.server.address", server.address());
        AppContext.appInfo = new AppContext.AppInfo("mk_g1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = new StorageManager(activity, "g1").getDeviceStorage().read();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mpay.server.address");
        AppContext.appInfo = null;
    }

    /** Waits for a task's outcome on the main thread. */
    private static Object await(Object[] out) throws Exception {
        // Polls up to 2000 times at 10 ms, about 20 seconds, idling the main looper each round so
        // callbacks posted to it run; a task that never calls back fails with "no outcome".
        for (int i = 0; i < 2000 && out[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no outcome", out[0]);
        Object ret = out[0];
        // Clearing the slot lets the same array serve the next run; otherwise await would return
        // the previous outcome at once.
        out[0] = null;
        return ret;
    }

    private static Object run(BaseTask task, Object[] out) throws Exception {
        // execute only starts the task; its outcome arrives later through the callback that writes
        // into out.
        task.execute();
        return await(out);
    }

    private TaskCallback into(final Object[] out) {
        return new TaskCallback() {
            @Override
            public void onSuccess(Object result) {
                out[0] = result;
            }

            @Override
            public void onTaskError(ErrorCode error, String message) {
                // An error becomes its enum name, a colon and the message, for example
                // "ERR_SERVER:" followed by the server's text.
                out[0] = error + ":" + message;
            }
        };
    }

    @Test
    public void smsVerifyThenTicketLogin() throws Exception {
        // issueSmsCode returns the code the server will accept for this number.
        String code = server.issueSmsCode("13800001111");
        VerifySmsResponse verified = (VerifySmsResponse) BaseTask.fetch(activity,
                new VerifySmsRequest("g1", device.deviceId, "", "13800001111", code, "", null, false));
        // The ticket from the verify step is exchanged for a login whose token must equal the
        // server account's token; the account name comes back masked, as 138****1111.
        LoginSuccessResponse login = (LoginSuccessResponse) BaseTask.fetch(activity,
                new TicketLoginRequest("g1", device.deviceId, verified.ticket, "sms", true));
        assertEquals(server.accounts.get(login.userId).token, login.token);
        assertEquals("138****1111", login.account);

        // A fresh code is issued but 000000 is sent instead, and the TaskException carries
        // ERR_SERVER with the server's message text.
        server.issueSmsCode("13800001111");
        try {
            BaseTask.fetch(activity, new SmsLoginRequest(device.deviceId, "13800001111", "000000"));
            fail();
        } catch (TaskException e) {
            assertEquals(TaskCallback.ErrorCode.ERR_SERVER, e.error);
            assertEquals("验证码错误", e.getMessage());
        }
    }

    @Test
    public void qrCodeCreatePollAndExchange() throws Exception {
        final Object[] out = new Object[1];
        // The AuthTask listener writes either the result or the error type into the shared slot.
        AuthTask.Result auth = (AuthTask.Result) run(new AuthTask(activity, "g1", null, null, new AuthTask.Listener() {
            @Override
            public void onSuccess(AuthTask.Result data) {
                out[0] = data;
            }

            @Override
            public void onFailure(AuthTask.ErrorType error, String message, AuthTask.Result data) {
                out[0] = error;
            }
        }, false), out);
        assertTrue(auth.account.keepExLoginInfos);

        // The info response carries a QR image and the server's code as fetchResponse.code, with a
        // poll interval of 2000.
        QrcodeInfoResponse info = (QrcodeInfoResponse) run(new QrCodeInfoTask(activity, "g1", null, null, 168, 40, into(out)), out);
        assertNotNull(info.qrImage);
        assertEquals(2000, info.fetchResponse.pollInterval);
        String uuid = info.fetchResponse.code;

        // A code that has not been scanned polls with status 0.
        assertEquals(0, ((QrcodeLoginResponse) run(new QrCodeStatusTask(activity, "g1", null, uuid, null, into(out)), out)).status);
        server.scanQrCode(uuid);
        server.confirmQrCode(uuid, server.newAccount("13900002222").userId);
        // After scan and confirm, polling gives status 2 together with a loginInfo code.
        QrcodeLoginResponse confirmed = (QrcodeLoginResponse) run(new QrCodeStatusTask(activity, "g1", null, uuid, "1", into(out)), out);
        assertEquals(2, confirmed.status);

        // The loginInfo code is exchanged for a login, and the task saves that account as the
        // current logged-in record, as read back below.
        LoginSuccessResponse login = (LoginSuccessResponse) run(new QrCodeLoginTask(activity, "g1", null, confirmed.loginInfo.code, new TaskCallbacks.ResultCallback() {
            @Override
            public void onSuccess(LoginSuccessResponse response) {
                out[0] = response;
            }

            @Override
            public void onError(TaskCallback.ErrorCode error, String message) {
                out[0] = error;
            }
        }), out);
        AccountRecord current = new StorageManager(activity, "g1").getAccountRecords().getByType("login");
        assertEquals(login.userId, current.userId);
        assertTrue(current.isLoggedIn);

        // With a negative lifetime the new code is already expired when polled, and the error
        // arrives as its code and message joined by a colon.
        server.qrLifetimeSeconds = -1;
        String expired = ((QrcodeInfoResponse) run(new QrCodeInfoTask(activity, "g1", null, null, 168, 40, into(out)), out)).fetchResponse.code;
        assertEquals("ERR_QR_CODE_EXPIRED:二维码已过期", run(new QrCodeStatusTask(activity, "g1", null, expired, null, into(out)), out));
    }

    @Test
    public void payOrderStaysUnpaidUntilPaid() throws Exception {
        MpayServer.Account account = server.newAccount("13700003333");
        AccountRecord record = new AccountRecord();
        record.userId = account.userId;
        record.accessToken = account.token;
        record.isLoggedIn = true;
        // PayOrderTask takes its token from the stored records, as the stale-token case at the end
        // shows.
        new StorageManager(activity, "g1").getAccountRecords().save(record, account.userId, true);

        // fetch creates an order for 6.00 whose default pay method is epay.
        DepositOrderResp order = (DepositOrderResp) BaseTask.fetch(activity,
                new DepositOrderRequest("g1", account.userId, account.token, "6.00", 1, null, null));
        assertEquals("epay", order.defaultPayMethod);

        Object[] out = new Object[1];
        // The same order polls with status 1 before payOrder and status 2 after it.
        assertEquals(1, ((PayOrderResponse) run(new PayOrderTask(activity, "g1", order.orderId, "x", into(out)), out)).status);
        server.payOrder(order.orderId);
        assertEquals(2, ((PayOrderResponse) run(new PayOrderTask(activity, "g1", order.orderId, "x", into(out)), out)).status);

        // Replacing the stored token with one the server does not know makes the next poll fail
        // with ERR_SERVER and the server's message.
        record.accessToken = "stale";
        new StorageManager(activity, "g1").getAccountRecords().save(record, account.userId, true);
        assertEquals("ERR_SERVER:登录已失效", run(new PayOrderTask(activity, "g1", order.orderId, "x", into(out)), out));
    }

    @Test
    public void deviceDataUploadAndRecover() throws Exception {
        ExLoginInfo info = new ExLoginInfo();
        info.uid = "u9";
        info.type = 2;
        info.maskRelatedMobile = "137****3333";
        info.loginBySms = true;
        // Uploading and then recovering with the same device info returns the guest udid and an
        // ExLoginInfo equal to the one sent, masked mobile and SMS flag included.
        BaseTask.fetch(activity, new UploadDeviceDataRequest(device, ExLoginData.create("guest1", new ArrayList(Arrays.asList(info)))));
        RestoreResponse restored = (RestoreResponse) BaseTask.fetch(activity, new RecoverDeviceDataRequest(device));
        assertEquals("guest1", restored.data.guestUdid);
        assertEquals(info, restored.data.exLoginInfos.get(0));
    }

    @Test
    public void aServerThatIsGoneIsANetworkError() throws Exception {
        // With the server stopped, fetch turns the connection failure into ERR_NETWORK rather than
        // ERR_SERVER.
        server.stop();
        try {
            BaseTask.fetch(activity, new RecoverDeviceDataRequest(device));
            fail();
        } catch (TaskException e) {
            assertEquals(TaskCallback.ErrorCode.ERR_NETWORK, e.error);
        }
    }
}
