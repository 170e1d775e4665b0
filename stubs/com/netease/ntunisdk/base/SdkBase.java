/*
 * Stand-in for the plug-in host framework (not part of this project): the base of every plug-in.
 * The host itself is a SdkBase too (SdkMgr.getInst()). Props are kept per instance; a plug-in that
 * lacks a key reads the host's. A feature is the prop "1" / "0", so setFeature(k, true) and
 * setPropInt(k, 1) agree.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SdkBase {
    protected Context myCtx;
    private final Map<String, String> props = new HashMap<>();
    /** The plug-ins by channel; filled on the host only. */
    final Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract void init(OnFinishInitListener listener);

    public void login() {
    }

    public abstract void logout();

    public abstract void openManager();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void upLoadUserInfo();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract String getChannel();

    protected abstract String getUniSDKVersion();

    public String getSDKVersion() {
        return getUniSDKVersion();
    }

    /** The version of the plug-in of a channel, or the host's. */
    public String getSDKVersion(String channel) {
        SdkBase sdk = host().sdkInstMap.get(channel);
        return sdk != null ? sdk.getSDKVersion() : host().getSDKVersion();
    }

    public void extendFunc(String json) {
    }

    public void extendFunc(String json, Object... args) {
        extendFunc(json);
    }

    /** Hands a plug-in's answer to the game. */
    public void extendFuncCall(String json) {
        SdkMgr.callGame("extendFuncCall", json);
    }

    public Map<String, SdkBase> getSdkInstMap() {
        return host().sdkInstMap;
    }

    public void setCtx(Context ctx) {
        myCtx = ctx;
    }

    // ---- props and features

    public synchronized String getPropStr(String key) {
        String value = props.get(key);
        if (value == null && host() != this) {
            value = host().getPropStr(key);
        }
        return value == null ? "" : value;
    }

    public String getPropStr(String key, String defaultValue) {
        String value = getPropStr(key);
        return value.isEmpty() ? defaultValue : value;
    }

    public synchronized void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getPropStr(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropInt(String key, int value) {
        setPropStr(key, Integer.toString(value));
    }

    public void setFeature(String key, boolean on) {
        setPropInt(key, on ? 1 : 0);
    }

    public boolean hasFeature(String key) {
        return getPropInt(key, 0) == 1;
    }

    /** Copies one key of the host's config into this instance's props. */
    protected void doConfigVal(JSONObject config, String key) {
        if (config != null && config.has(key)) {
            setPropStr(key, config.optString(key));
        }
    }

    /** Called by the host with its config so that a plug-in can take the keys it needs. */
    protected void doSepcialConfigVal(JSONObject config) {
    }

    // ---- host: device and channel

    public String getPlatform() {
        return "ad";
    }

    public String getAppChannel() {
        return getPropStr("APP_CHANNEL", host().getChannel());
    }

    public String getPayChannelByPid(String pid) {
        return host().getChannel();
    }

    public String getUdid() {
        return UniSdkUtils.getDeviceUDID(myCtx);
    }

    public boolean hasPlatform(String channel) {
        return false;
    }

    // ---- login, logout, share

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    /** A login result: on success every plug-in hears gameLoginSuccess. */
    public void loginDone(int code) {
        if (code == 0) {
            setPropInt("LOGIN_STAT", 1);
            for (SdkBase sdk : host().sdkInstMap.values()) {
                sdk.gameLoginSuccess();
            }
        }
        SdkMgr.callGame("loginDone", Integer.toString(code));
    }

    public void logoutDone(int code) {
        setPropInt("LOGIN_STAT", 0);
        SdkMgr.callGame("logoutDone", Integer.toString(code));
    }

    protected void gameLoginSuccess() {
    }

    /** Forgets the login props. */
    public synchronized void resetCommonProp() {
        props.remove("UIN");
        props.remove("SESSION");
        props.remove("LOGIN_STAT");
    }

    public void ntLogout() {
        logout();
    }

    public void ntGuestBind() {
        SdkMgr.callGame("ntGuestBind", "");
    }

    public void share(ShareInfo info) {
        shareFinished(false);
    }

    /** The channel that takes this share: a plug-in names its own to take it; "" for none. */
    protected String specialShareChannel(ShareInfo info) {
        return "";
    }

    /** The game's share: to the plug-in that takes it (specialShareChannel), else this channel's share. */
    public void ntShare(ShareInfo info) {
        for (SdkBase sdk : host().sdkInstMap.values()) {
            if (sdk.getChannel().equals(sdk.specialShareChannel(info))) {
                sdk.share(info);
                return;
            }
        }
        share(info);
    }

    public void shareFinished(boolean success) {
        SdkMgr.callGame("shareFinished", Boolean.toString(success));
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    public void saveClientLog(OrderInfo orderInfo, String json) {
        UniSdkUtils.i("ClientLog", (orderInfo == null ? "" : orderInfo + " ") + json);
    }

    public void exit() {
    }

    // ---- host: the game's calls, routed to the plug-ins

    public void ntInit(OnFinishInitListener listener) {
        SdkMgr.ntInit(this, listener);
    }

    /** A call naming a plug-in's "channel" goes to that plug-in; any other goes to every plug-in. */
    public void ntExtendFunc(String json, Object... args) {
        String channel = "";
        String methodId = "";
        try {
            JSONObject obj = new JSONObject(json);
            channel = obj.optString("channel");
            methodId = obj.optString("methodId");
        } catch (Exception e) {
            UniSdkUtils.e("SdkMgr", "ntExtendFunc: not JSON: " + json);
        }
        if ("NGWebViewCallbackToWeb".equals(methodId)) {
            // An answer to a web page: the game shows the page here.
            SdkMgr.callGame("extendFuncCall", json);
            return;
        }
        SdkBase target = host().sdkInstMap.get(channel);
        for (SdkBase sdk : target != null ? java.util.Collections.singletonList(target)
                : new java.util.ArrayList<>(host().sdkInstMap.values())) {
            if (args.length == 0) {
                sdk.extendFunc(json);
            } else {
                sdk.extendFunc(json, args);
            }
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnActivityResult(requestCode, resultCode, data);
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void handleOnNewIntent(Intent intent) {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnNewIntent(intent);
    }

    public void handleOnPause() {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnPause();
    }

    public void handleOnRestart() {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnRestart();
    }

    public void handleOnResume() {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnResume();
    }

    public void handleOnStart() {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnStart();
    }

    public void handleOnStop() {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnStop();
    }

    public void handleOnWindowFocusChanged(boolean hasFocus) {
        for (SdkBase sdk : host().sdkInstMap.values()) sdk.sdkOnWindowFocusChanged(hasFocus);
    }

    public void sdkOnCreate(Bundle savedInstanceState) {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void sdkOnNewIntent(Intent intent) {
    }

    public void sdkOnPause() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnStart() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnWindowFocusChanged(boolean hasFocus) {
    }

    private SdkBase host() {
        SdkBase host = SdkMgr.getInst();
        return host != null ? host : this;
    }
}
