/*
 * One class serves two modes, chosen by the constructor. The TaskCallback constructor leaves
 * resultCallback null and run scans; the ResultCallback constructor supplies a code and run
 * exchanges it for a login. Scan mode POSTs the code's biz data with the game and device ids,
 * adding the current login's user id and token only when that account is logged in. It reports the
 * kind of code along with the requestId from setParams. Exchange mode fetches the login and stores
 * it with saveLogin, which DashenLoginTask shares.
 */
package com.netease.mpay.task;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.login.QrCodeExchangeTokenRequest;
import com.netease.mpay.server.response.LoginScanInfo;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.consts.LoginTypes;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.storage.module.User;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.core.TaskException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Both ends of a QR code. The scanning end (setParams) asks the server what a scanned code is
 * (LoginScanInfo: a login or a payment); the end that showed the code exchanges the code its
 * scanner confirmed for the login, which becomes this device's current login.
 */
public class QrCodeLoginTask extends BaseTask {
    private final String gameId;
    /**
     * Set only by the exchange constructor.
     */
    private String qrCode;
    /**
     * Set only by setParams, and null until it is called.
     */
    private String bizData;
    private String requestId;
    private final TaskCallbacks.ResultCallback resultCallback;

    public QrCodeLoginTask(Activity activity, String appId, TaskCallback callback) {
        super(activity, callback);
        this.gameId = appId;
        // A null resultCallback is what makes run choose scan mode.
        this.resultCallback = null;
    }

    public QrCodeLoginTask(Activity activity, String gameId, String uid, String qrCode, TaskCallbacks.ResultCallback callback) {
        super(activity, null);
        this.gameId = gameId;
        this.qrCode = qrCode;
        this.resultCallback = callback;
    }

    /**
     * Returns this for chaining; run reads these fields on the worker thread, so call it before
     * execute, or biz_data and the requestId go out as null.
     */
    public QrCodeLoginTask setParams(String bizData, String requestId) {
        this.bizData = bizData;
        this.requestId = requestId;
        return this;
    }

    @Override
    protected Object run() throws TaskException {
        StorageManager storage = new StorageManager(activity, gameId);
        final DeviceInfo device = storage.getDeviceStorage().read();
        if (resultCallback == null) {
            final AccountRecord login = storage.getAccountRecords().loadAccount();
            ApiRequest2 scan = new ApiRequest2(1, "/api/qrcode/scan") {
                @Override
                public ArrayList getParams(Context context) {
                    ArrayList params = new ArrayList();
                    params.add(new NameValuePair("game_id", gameId));
                    params.add(new NameValuePair("device_id", device.deviceId));
                    params.add(new NameValuePair("biz_data", bizData));
                    // If there is no stored login, or it is not logged in, the scan is sent
                    // without user id and token.
                    if (login != null && login.isLoggedIn) {
                        params.add(new NameValuePair("user_id", login.userId));
                        params.add(new NameValuePair("token", login.accessToken));
                    }
                    return params;
                }

                @Override
                protected LoginScanInfo parseResponse(Context context, JSONObject response) throws JSONException {
                    LoginScanInfo info = new LoginScanInfo();
                    // Only the exact type "pay" means a payment; any other value is treated as a
                    // login.
                    info.type = "pay".equals(getString(response, "type")) ? LoginScanInfo.Type.QRCODE_PAY : LoginScanInfo.Type.QRCODE_LOGIN;
                    // The request id is echoed back from setParams, not read from the reply.
                    info.requestId = requestId;
                    return info;
                }
            };
            return fetch(activity, scan);
        }
        LoginSuccessResponse login = (LoginSuccessResponse) fetch(activity,
                new QrCodeExchangeTokenRequest(gameId, device.deviceId, device.key, qrCode));
        // Stored on the worker thread before the result is posted to the main thread.
        saveLogin(storage, login, LoginTypes.QR_CODE);
        return login;
    }

    /** Keeps a login as this device's current one; the login carries the login type kept. */
    static void saveLogin(StorageManager storage, LoginSuccessResponse login, int loginType) {
        // findRecord matches the user id against both uid and userId, so a repeat login updates
        // the existing record and keeps the fields this method does not set, such as bindStatus.
        AccountRecord record = storage.getAccountRecords().findRecord(login.userId);
        if (record == null) {
            record = new AccountRecord();
        }
        record.userId = login.userId;
        record.accessToken = login.token;
        record.isLoggedIn = true;
        record.type = login.type;
        // The chosen type is written back into the login too: the server's type wins when it is
        // non-zero, otherwise the caller's is used. For example, login.loginType 0 with QR_CODE
        // stores QR_CODE in both places.
        record.loginType = login.loginType = login.loginType != 0 ? login.loginType : loginType;
        record.clientUsername = login.account;
        record.maskRelatedMobile = login.maskRelatedMobile;
        // Device wall-clock time at save, not a server time.
        record.lastLoginTimestamp = System.currentTimeMillis();
        record.url = login.url;
        // Stored with the user id as its uid and made the current login in the same write.
        storage.getAccountRecords().save(record, login.userId, true);
        // The user object is read, changed and saved back, so its other fields keep what getUser
        // returned.
        User user = storage.getUserData().getUser();
        user.displayInfo = login.account;
        storage.getUserData().save(user);
    }

    @Override
    protected void onResult(Object result) {
        // Exchange mode reports to the ResultCallback; scan mode falls back to BaseTask, which
        // uses the TaskCallback.
        if (resultCallback != null) {
            resultCallback.onSuccess((LoginSuccessResponse) result);
        } else {
            super.onResult(result);
        }
    }

    @Override
    protected void onError(TaskCallback.ErrorCode error, String message) {
        if (resultCallback != null) {
            resultCallback.onError(error, message);
        } else {
            super.onError(error, message);
        }
    }
}
