/*
 * Chooses which web request opens the registration page; it does no network work itself and reads
 * the device id from storage on every call.
 */
package com.netease.mpay.task;

import android.app.Activity;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.web.GameUrlRequest;
import com.netease.mpay.server.request.web.RegisterBindRequest;
import com.netease.mpay.server.request.web.RegisterRequest;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;

/**
 * The registration web page: a new account (REGIST_URS), or one that a guest account is bound to
 * (GUEST_BIND_URS).
 */
public class UrsRegisterTask {
    public enum Type {
        GUEST_BIND_URS, REGIST_URS
    }

    private final Activity activity;
    private final String gameId;
    private final String uid;
    private final Type type;

    public UrsRegisterTask(Activity activity, String gameId, String uid, Type type) {
        this.activity = activity;
        this.gameId = gameId;
        this.uid = uid;
        this.type = type;
    }

    /** The page to load: the server's registration page unless the game gave its own url. */
    public ApiRequest2 buildRequest(String url, AccountRecord guestAccount, boolean bind) {
        // Read synchronously, on the calling thread.
        String deviceId = new StorageManager(activity, gameId).getDeviceStorage().read().deviceId;
        // A game URL wins over every other choice, the bind case included.
        if (url != null) {
            return new GameUrlRequest(url, deviceId, null, uid);
        }
        // The bind page needs the bind type, bind set to true and a guest account, whose user id
        // and token go with the request; otherwise the code falls back to plain registration.
        if (type == Type.GUEST_BIND_URS && bind && guestAccount != null) {
            return new RegisterBindRequest(deviceId, guestAccount.userId, guestAccount.accessToken);
        }
        return new RegisterRequest(deviceId);
    }
}
