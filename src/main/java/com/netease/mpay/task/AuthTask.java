/*
 * Runs on a worker thread through BaseTask: reads the device info, then GETs the game's login
 * methods with the device id and the encoded key. Inside parseResponse it stores the account
 * config and, when present, the login config before building a Result. The account config is then
 * read back from storage as the AccountModule, and the raw reply and its extra object travel with
 * it. Both callbacks run on the main thread. On error the listener gets the constructor's previous
 * account and response instead, with the error code reduced to three kinds.
 */
package com.netease.mpay.task;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.response.AuthResponse;
import com.netease.mpay.server.response.LoginConfig;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.storage.module.ExtraInfo;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.core.TaskException;
import com.netease.mpay.widget.ByteStringConverter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The game's auth with the server (GET /games/{game}/login_methods for this device, which also
 * tells the server the device's key): the game's account settings ("config") and login settings
 * ("login_config") are stored, and the listener gets them. On failure it gets what was known
 * before.
 */
public class AuthTask extends BaseTask {
    public enum ErrorType {
        NETWORK, SERVER, DATA
    }

    public interface Listener {
        void onSuccess(Result data);

        void onFailure(ErrorType error, String message, Result data);
    }

    /**
     * On success all three fields come from the reply; on failure extraInfo stays null and the
     * other two hold the constructor's values.
     */
    public static class Result {
        public AccountModule account;
        public AuthResponse response;
        public ExtraInfo extraInfo;
    }

    private final String gameId;
    private final AccountModule lastAccount;
    private final AuthResponse lastResponse;
    private final Listener listener;
    private final boolean silent;

    /** silent: nobody waits for the outcome (it is still stored). */
    public AuthTask(Activity activity, String gameId, AccountModule lastAccount, AuthResponse lastResponse,
                    Listener listener, boolean silent) {
        // No TaskCallback is passed, so outcomes reach only the listener, through the overrides
        // below.
        super(activity, null);
        this.gameId = gameId;
        this.lastAccount = lastAccount;
        this.lastResponse = lastResponse;
        this.listener = listener;
        this.silent = silent;
    }

    @Override
    protected Object run() throws TaskException {
        final StorageManager storage = new StorageManager(activity, gameId);
        // Device info is read before the request is built so that the anonymous request can
        // capture it.
        final DeviceInfo device = storage.getDeviceStorage().read();
        // Method 0 makes BaseTask.fetch send a GET, so these params are appended to the URL as a
        // query string.
        ApiRequest2 request = new ApiRequest2(0, "/games/" + gameId + "/login_methods") {
            @Override
            public ArrayList getParams(Context context) {
                ArrayList params = new ArrayList();
                params.add(new NameValuePair("device_id", device.deviceId));
                // The raw key bytes go out as text produced by ByteStringConverter.
                params.add(new NameValuePair("device_key", ByteStringConverter.encode(device.key)));
                return params;
            }

            @Override
            protected Result parseResponse(Context context, JSONObject response) throws JSONException {
                // The account config is stored first, so the getAccountModule call below sees the
                // new values.
                storage.getModuleStorage().save(getJSONObject(response, "config"));
                JSONObject loginConfig = optJsonObject(response, "login_config");
                if (loginConfig != null) {
                    LoginConfig.save(context, gameId, loginConfig);
                }
                Result result = new Result();
                // Read back from module storage after the save rather than parsed from the reply.
                result.account = storage.getModuleStorage().getAccountModule();
                result.response = new AuthResponse();
                // The whole reply is kept as text, not just the config parts.
                result.response.json = response.toString();
                JSONObject extra = optJsonObject(response, "extra");
                // extraInfo is null when the reply has no "extra" object.
                result.extraInfo = extra != null ? new ExtraInfo(extra.toString()) : null;
                return result;
            }
        };
        return fetch(activity, request);
    }

    @Override
    protected void onResult(Object result) {
        if (listener != null) {
            // The cast holds because run returns fetch's result, which is the Result built in
            // parseResponse.
            listener.onSuccess((Result) result);
        }
    }

    @Override
    protected void onError(TaskCallback.ErrorCode error, String message) {
        // With no listener, the error is dropped.
        if (listener == null) {
            return;
        }
        Result last = new Result();
        last.account = lastAccount;
        last.response = lastResponse;
        // ERR_NETWORK maps to NETWORK and ERR_DATA to DATA; every other code, ERR_SERVER and
        // ERR_QR_CODE_EXPIRED included, maps to SERVER.
        ErrorType type = error == TaskCallback.ErrorCode.ERR_NETWORK ? ErrorType.NETWORK
                : error == TaskCallback.ErrorCode.ERR_DATA ? ErrorType.DATA : ErrorType.SERVER;
        listener.onFailure(type, message, last);
    }
}
