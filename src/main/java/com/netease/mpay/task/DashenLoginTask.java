/*
 * On a worker thread, POSTs the other app's state code with the game and device ids to the QR-code
 * auth endpoint and parses the reply as a login. It then stores that login through
 * QrCodeLoginTask.saveLogin, with GL_AUTH as the fallback login type, before returning it. The
 * stored account and the user's display data are therefore already updated when the callback runs
 * on the main thread. Both outcomes go to the ResultCallback, which is called without a null
 * check.
 */
package com.netease.mpay.task;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.consts.LoginTypes;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.core.TaskException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A quick login through the other app: the code that app answered with becomes the login, which
 * becomes this device's current login.
 */
public class DashenLoginTask extends BaseTask {
    private final String gameId;
    private final String stateCode;
    private final TaskCallbacks.ResultCallback resultCallback;

    public DashenLoginTask(Activity activity, String gameId, String uid, String stateCode, TaskCallbacks.ResultCallback callback) {
        // No TaskCallback is passed; the overrides below route everything to resultCallback.
        super(activity, null);
        this.gameId = gameId;
        this.stateCode = stateCode;
        this.resultCallback = callback;
    }

    @Override
    protected Object run() throws TaskException {
        StorageManager storage = new StorageManager(activity, gameId);
        // The device id is read once, before the request, so the anonymous request can capture it
        // as a final local.
        final String deviceId = storage.getDeviceStorage().read().deviceId;
        // Method 1 makes fetch send these params as a form-encoded POST body.
        LoginSuccessResponse login = (LoginSuccessResponse) fetch(activity, new ApiRequest2(1, "/api/users/login/gl/qrcode_auth") {
            @Override
            public ArrayList getParams(Context context) {
                ArrayList params = new ArrayList();
                params.add(new NameValuePair("game_id", gameId));
                params.add(new NameValuePair("device_id", deviceId));
                params.add(new NameValuePair("state_code", stateCode));
                return params;
            }

            @Override
            protected LoginSuccessResponse parseResponse(Context context, JSONObject response) throws JSONException {
                return LoginSuccessResponse.parse(response);
            }
        });
        // Reached only after a successful parse; a failed request throws first, so nothing is
        // stored in that case.
        QrCodeLoginTask.saveLogin(storage, login, LoginTypes.GL_AUTH);
        return login;
    }

    @Override
    protected void onResult(Object result) {
        // The cast holds because run always returns the parsed LoginSuccessResponse.
        resultCallback.onSuccess((LoginSuccessResponse) result);
    }

    @Override
    protected void onError(TaskCallback.ErrorCode error, String message) {
        resultCallback.onError(error, message);
    }
}
