/*
 * Runs the flow that gets a share id. getShareId either goes straight to requestShareId, or it
 * registers one auth callback with ListenerManager and starts a DouYin authorize; that callback
 * detaches itself and then either requests the id or reports the error. requestShareId does a
 * blocking JSON POST on its own thread, and finish posts every result to the main thread. init
 * must run first, because it fills mServerUrl and mClientKey; without it the URL is "/share_id",
 * which has no protocol, so new URL throws and the callback gets -1.
 */
package com.netease.ntunisdk.douyinapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a share id from the game's share server (host prop DOUYIN_SHARE_ID_URL) before a share, so
 * that the share can be told apart later. Unless the auth is skipped, the player first authorizes
 * the app in the DouYin app; its answer comes back as douyinAuthCallback to ListenerManager, and
 * the auth code goes to the server with the request. The callback runs on the main thread with the
 * share id ("" on failure).
 */
public class AuthApi {
    private static final String TAG = "DouYinShare";
    private static final String RESULT = "getShareId";
    private static final int TIMEOUT_MS = 10000;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile AuthApi sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mServerUrl = "";
    private String mClientKey = "";

    private AuthApi() {
    }

    public static AuthApi getInstance() {
        if (sInstance == null) {
            synchronized (AuthApi.class) {
                if (sInstance == null) {
                    sInstance = new AuthApi();
                }
            }
        }
        return sInstance;
    }

    public void init(Activity activity) {
        // Both props are read once here; later changes to the props need another init.
        mServerUrl = SdkMgr.getInst().getPropStr("DOUYIN_SHARE_ID_URL");
        mClientKey = SdkMgr.getInst().getPropStr("DOUYIN_CLIENT_KEY");
        UniSdkUtils.d(TAG, "AuthApi init, server:" + mServerUrl);
    }

    public void getShareId(Activity activity, final String extJson, boolean ignoreAuth, final Callback<String> callback) {
        if (ignoreAuth) {
            requestShareId(null, extJson, callback);
            return;
        }
        ListenerManager.getInstance().attachAuthCallback(new Callback<String>() {
            @Override
            public void onFinish(String data, String authCode, int errorCode, String errorMsg) {
                // Detaches on every answer, success or not, so the registration does not outlive
                // this request.
                ListenerManager.getInstance().disAttachAuthCallback();
                if (errorCode == 0 && !TextUtils.isEmpty(authCode)) {
                    requestShareId(authCode, extJson, callback);
                } else {
                    // An answer of 0 that carries no auth code is reported as -1, so the caller
                    // never sees success with an empty share id.
                    finish(callback, "", errorCode == 0 ? -1 : errorCode, errorMsg);
                }
            }
        });
        Authorization.Request request = new Authorization.Request();
        request.scope = "user_info";
        // When authorize returns false, the method does not wait: it detaches the callback and
        // reports failure at once.
        if (!DouYinOpenApiFactory.create(activity).authorize(request)) {
            ListenerManager.getInstance().disAttachAuthCallback();
            finish(callback, "", -1, "authorize failed");
        }
    }

    private void requestShareId(final String authCode, final String extJson, final Callback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "" unless the server answers code 0, so every failure path hands back an
                // empty id.
                String shareId = "";
                int code;
                String msg;
                try {
                    JSONObject body = new JSONObject();
                    body.put("client_key", mClientKey);
                    if (authCode != null) {
                        body.put("auth_code", authCode);
                    }
                    body.put("ext", extJson == null ? "" : extJson);
                    // A body that is not JSON, including the "" produced by a null stream, throws
                    // JSONException and lands in the catch with code -1.
                    JSONObject answer = new JSONObject(post(mServerUrl + "/share_id", body.toString()));
                    // An answer without a code field counts as failure (-1).
                    code = answer.optInt("code", -1);
                    msg = answer.optString("msg");
                    if (code == 0) {
                        shareId = answer.optString("share_id");
                    }
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "getShareId: " + e);
                    code = -1;
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than passing null on.
                    msg = String.valueOf(e.getMessage());
                }
                // Reached on every path of the thread, so the callback always fires exactly once
                // per request.
                finish(callback, shareId, code, msg);
            }
        }, "DouYinShareId").start();
    }

    private void finish(final Callback<String> callback, final String shareId, final int code, final String msg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // data is always "getShareId" and extra is the share id, which is "" on failure.
                callback.onFinish(RESULT, shareId, code, msg);
            }
        });
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Status codes of 400 and above read the error stream, so a JSON error body from the
            // server is still parsed for its code and msg.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Stops when read returns -1 at end of stream; a null stream leaves the buffer empty
            // and the method returns "".
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            // Disconnects even when writing or reading throws.
            conn.disconnect();
        }
    }
}
