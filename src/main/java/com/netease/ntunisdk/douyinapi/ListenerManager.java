/*
 * Keeps at most one share callback and one authorization callback in a static map under fixed
 * keys, and forwards results to them. Callers attach a callback, then onShareFinish or onAuth
 * looks up the current one and calls its onFinish with an event name. If no callback is attached,
 * the result is dropped. Attaching again under the same key replaces the earlier callback, and
 * only the authorization callback can be removed.
 */
package com.netease.ntunisdk.douyinapi;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.concurrent.ConcurrentHashMap;

public class ListenerManager {

    /**
     * volatile lets double-checked locking publish a fully built instance to other threads.
     */
    private static volatile ListenerManager sInstance;

    /**
     * ConcurrentHashMap lets get and remove run safely alongside the synchronized attachCallback.
     */
    private static ConcurrentHashMap<String, Callback<String>> mCallbacks;
    private static final String TAG = "DouYinShare";

    private static final String KEY_SHARE_CALLBACK = "SHARE_CALLBACK";
    private static final String KEY_AUTH_CALLBACK = "AUTH_CALLBACK";

    static {
        mCallbacks = new ConcurrentHashMap<String, Callback<String>>();
    }

    private ListenerManager() {
        UniSdkUtils.d(TAG, "ListenerManager init");
    }

    public static ListenerManager getInstance() {
        // Only the first call builds the instance; the second null check stops two threads from
        // each creating one.
        if (sInstance == null) {
            synchronized (ListenerManager.class) {
                if (sInstance == null) {
                    sInstance = new ListenerManager();
                }
            }
        }
        return sInstance;
    }

    public void attachShareCallback(Callback<String> callback) {
        attachCallback(KEY_SHARE_CALLBACK, callback);
        UniSdkUtils.d(TAG, "attachShareCallback :" + callback + ", callbacks:" + mCallbacks.size());
    }

    public void attachAuthCallback(Callback<String> callback) {
        attachCallback(KEY_AUTH_CALLBACK, callback);
        UniSdkUtils.d(TAG, "attachAuthCallback :" + callback + ", callbacks:" + mCallbacks.size());
    }

    public void disAttachAuthCallback() {
        mCallbacks.remove(KEY_AUTH_CALLBACK);
    }

    /**
     * Any key may be stored, but only the two fixed keys are ever read.
     */
    public synchronized void attachCallback(String key, Callback<String> callback) {
        mCallbacks.put(key, callback);
    }

    public void onShareFinish(int errCode, String errMsg) {
        Callback<String> shareListener = mCallbacks.get(KEY_SHARE_CALLBACK);
        if (shareListener != null) {
            // The share result carries no data, so an empty string is passed in the data slot.
            shareListener.onFinish("onShareFinish", "", errCode, errMsg);
        }
    }

    public void onAuth(String authCode, int errorCode, String errMsg) {
        Callback<String> authListener = mCallbacks.get(KEY_AUTH_CALLBACK);
        UniSdkUtils.d(TAG, "onAuth:" + authListener + ", backs:" + mCallbacks.size());
        if (authListener != null) {
            // The auth code goes in the data slot, alongside the error code and message.
            authListener.onFinish("onAuthFinish", authCode, errorCode, errMsg);
        }
    }
}
