/*
 * Holds SDK-wide state in one lazily created instance: the host activity, app id, key, config and
 * storage set by init, plus a numeric scene code for the active flow, an API login flag, and a
 * LoginData record for the current login. startLogin enters the login scene and allocates a fresh
 * LoginData. The setters for network state, direct login and quick-login protocol only write into
 * that record, so when it is absent the call just logs and returns. recordLogin stamps the login
 * type, the two callback methods hand the record to the caller, and clearLoginState wipes the
 * scene, the flag and the record together.
 */
package com.netease.mpay.runtime;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.AuthenticationCallback;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.User;
import com.netease.mpay.bridge.MPayBridge;
import com.netease.mpay.Logger2;
import com.netease.mpay.login.LoginState;
import com.netease.mpay.server.config.ConfigFlagChecker;
import com.netease.mpay.server.config.H5ConfigChecker;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.consts.LoginTypes;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.widget.DeviceUtils;
import com.netease.mpay.widget.WidgetUtil;
import com.netease.mpay.widget.StatusReporter;

public class SdkContext {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object to another thread.
     */
    private static volatile SdkContext instance;
    private Activity activity;
    private String appId;
    private String sdkKey;
    private MpayConfig mpayConfig;
    private StorageManager storage;
    private AuthenticationCallback.LoginData loginData;

    // 0 NONE
    // 1 LOGIN
    // 2 PAY
    // 3 USER_CENTER
    // 4 GUEST_BIND
    // 11 ROLE_BIND_LOGIN
    // 12 LOGIN_BY_UID
    // 13 DESIGNATED_LOGIN
    private int currentScene = 0;

    /**
     * Volatile and kept separate from the scene code: only setApiLoginState and clearLoginState
     * change it.
     */
    private volatile boolean apiLoginState;

    private SdkContext() {
    }

    /**
     * The first null check skips locking once the instance exists; the second, under the class
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static SdkContext getInstance() {
        if (null == instance) {
            synchronized (SdkContext.class) {
                if (null == instance) {
                    instance = new SdkContext();
                }
            }
        }
        return instance;
    }

    private void resetScene() {
        setCurrentScene(0);
    }

    /**
     * Maps the raw code onto the stored value: 0 stays 0, 12 and 22 become 5, and any other code
     * becomes 3, so an errCode of 7 stores 3.
     */
    public void setNetworkState(int errCode) {
        Logger2.log("SdkContext: notifyNetworkState: " + errCode);
        if (null == loginData) {
            return;
        }
        switch (errCode) {
            case 0:
                loginData.networkErrCode = 0;
                break;
            case 12:
            case 22:
                loginData.networkErrCode = 5;
                break;
            default:
                loginData.networkErrCode = 3;
                break;
        }
    }

    public void setQuickLoginNoProtocol(boolean value) {
        Logger2.log(String.format("SdkContext: setQuickLoginNoProtocol: %s", value));
        if (null == loginData) {
            return;
        }
        loginData.onceLoginData.isQuickLoginNoProtocol = value;
    }

    public void setDesignatedLoginScene() {
        setCurrentScene(13);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns null until init has supplied an activity.
     */
    public Context getAppContext() {
        if (null != activity) {
            return activity.getApplicationContext();
        }

        return null;
    }

    /**
     * Before init there is no storage, so a new default AccountModule is returned instead, letting
     * queryApiFlag read default fields rather than fail on null.
     */
    public AccountModule getStorageModule() {
        if (null == storage) {
            return new AccountModule();
        } else {
            return storage.getModuleStorage().getAccountModule();
        }
    }

    public String getAppId() {
        return appId;
    }

    public int getLastLoginType() {
        if (null == loginData) {
            return 0;
        }

        return loginData.lastLoginType;
    }

    public boolean isApiLoggedIn() {
        return apiLoginState;
    }

    public boolean isDesignatedLoginScene() {
        return 13 == currentScene;
    }

    /** A login of the account or type that the game designated: the user cannot go back from it. */
    public boolean isForcedLogin() {
        return isDesignatedLoginScene();
    }

    public boolean isLoginByUidScene() {
        return 12 == currentScene;
    }

    /**
     * True for scenes 1, 11, 12 and 13; PAY, USER_CENTER, GUEST_BIND and NONE count as outside the
     * login flow.
     */
    public boolean isInLoginFlow() {
        return 1 == currentScene || 11 == currentScene || 12 == currentScene || 13 == currentScene;
    }

    public boolean isQuickLoginNoProtocol() {
        if (null == loginData) {
            return false;
        }
        // The flag is a reference that stays null until set, and null is read as false.
        return null != loginData.onceLoginData.isQuickLoginNoProtocol
                && loginData.onceLoginData.isQuickLoginNoProtocol;
    }

    public boolean isRoleBindLoginScene() {
        return 11 == currentScene;
    }

    /**
     * Like clearSceneOnLogout, resets only the scene; the API flag and LoginData survive, unlike
     * in clearLoginState.
     */
    public void clearSceneOnExit() {
        resetScene();
    }

    public void setLoginByUidScene() {
        setCurrentScene(12);
    }

    public void clearSceneOnLogout() {
        resetScene();
    }

    public void setRoleBindLoginScene() {
        setCurrentScene(11);
    }

    /**
     * Must run before methods that use storage or the activity; calling it again replaces all five
     * fields, including a new StorageManager for the given appId.
     */
    public void init(Activity context, String appId, String sdkKey, MpayConfig mpayConfig) {
        this.activity = context;
        this.appId = appId;
        this.sdkKey = sdkKey;
        this.mpayConfig = mpayConfig;
        this.storage = new StorageManager(context, appId);
    }

    /**
     * Replaces any existing LoginData, so once-data and lastLoginType from an earlier attempt are
     * discarded.
     */
    public void startLogin() {
        setCurrentScene(1);
        this.loginData = new AuthenticationCallback.LoginData();
    }

    private void setCurrentScene(int currentScene) {
        Logger2.log("SdkContext: setCurrentScene: " + currentScene + " " + SceneNames.toSceneName(currentScene));
        this.currentScene = currentScene;
    }

    public abstract static class SceneNames {
        /**
         * Used only for log text; codes outside the listed scenes give an empty string.
         */
        private static String toSceneName(int currentScene) {
            String name;
            switch (currentScene) {
                case 0:
                    name = "NONE";
                    break;
                case 1:
                    name = "LOGIN";
                    break;
                case 2:
                    name = "PAY";
                    break;
                case 3:
                    name = "USER_CENTER";
                    break;
                case 4:
                    name = "GUEST_BIND";
                    break;
                case 11:
                    name = "ROLE_BIND_LOGIN";
                    break;
                case 12:
                    name = "LOGIN_BY_UID";
                    break;
                case 13:
                    name = "DESIGNATED_LOGIN";
                    break;
                default:
                    name = "";
            }
            return name;
        }
    }

    /**
     * Known flags answer "1" or "0"; a null, empty or unrecognised flag answers an empty string.
     */
    public String queryApiFlag(String flag) {
        if (TextUtils.isEmpty(flag)) {
            return "";
        }

        switch (flag) {
            case "isIosCheckstandOpen":
                return ConfigFlagChecker.isEnabled(getStorageModule().iosCheckstandFlag) ? "1" : "0";
            case "isHmCheckstandOpen":
                return ConfigFlagChecker.isEnabled(getStorageModule().hmCheckstandFlag) ? "1" : "0";
            case "isMuMuDevice":
                return DeviceUtils.isMuMuDevice() ? "1" : "0";
            case "isSupportNCGPay":
                return MPayBridge.getInstance().isSupportNcgPay() ? "1" : "0";
            case "isConfigH5Checkstand":
                return H5ConfigChecker.isConfigured(getStorageModule().h5CheckstandConfig) ? "1" : "0";
            default:
                return "";
        }
    }

    public void setDirectLogin(boolean value) {
        Logger2.log(String.format("SdkContext: setDirectLogin: %s", value));
        if (null == loginData) {
            return;
        }
        loginData.onceLoginData.isDirectLogin = value;
    }

    /**
     * After this, the LoginData setters do nothing until startLogin or recordLogin creates a new
     * record.
     */
    public void clearLoginState() {
        this.resetScene();
        this.setApiLoginState(false);
        this.loginData = null;
        LoginState.reset();
    }

    /**
     * With no record, for example after clearLoginState, a new one is created. Otherwise a
     * non-quick type clears once-data first, while quick types keep it: type 7 keeps an earlier
     * isDirectLogin, type 2 clears it.
     */
    public void recordLogin(int type, boolean isTokenLogin) {
        Logger2.log(String.format("SdkContext: lastLoginType: %s, %s, %s", type, LoginTypes.toName(type), isTokenLogin));
        if (null == loginData) {
            loginData = new AuthenticationCallback.LoginData();
        } else {
            if (!isQuickLoginType(type)) {
                clearOnceLoginData();
            }
        }
        loginData.lastLoginType = type;
        loginData.isTokenLogin = isTokenLogin;
    }

    /**
     * Only types 1, 7 and 14 count as quick and so keep once-data in recordLogin.
     */
    public static boolean isQuickLoginType(int type) {
        return 1 == type
                || 7 == type
                || 14 == type;
    }

    public void clearOnceLoginData() {
        Logger2.debug("SdkContext: clearOnceLoginData");
        if (null == loginData) {
            return;
        }
        loginData.onceLoginData.clear();
    }

    public void callbackLoginSuccess(AuthenticationCallback callback, User user) {
        // Reads the field once into a local so the null check and the attach use the same
        // reference.
        AuthenticationCallback.LoginData loginData = this.loginData;
        // Does nothing when either argument is null; otherwise the record is attached before the
        // callback, and the uid is reported and the widget state set to 0 only after
        // onLoginSuccess returns.
        if (null != callback && null != user) {
            if (null != loginData) {
                user.extLoginData = loginData;
            }
            Logger2.log("SdkContext: Enter tryCallbackLoginSuccess: " + user);
            callback.onLoginSuccess(user);
            StatusReporter.getInstance().recordUid(user.uid);
            WidgetUtil.updateState(0);
        }
    }

    public void callbackLoginFailed(AuthenticationCallback callback) {
        AuthenticationCallback.LoginData loginData = this.loginData;
        if (null == callback) {
            return;
        }
        // No record, or a lastLoginType of 0, counts as a user cancel with code 2; otherwise code
        // 1 with the type name, so lastLoginType 7 gives code 1 and "Login failed: " plus the name
        // of type 7.
        boolean isUserCancel = null == loginData || 0 == loginData.lastLoginType;
        int errCode = isUserCancel ? 2 : 1;
        String errMsg = isUserCancel ? "User cancelled" : String.format("Login failed: %s", LoginTypes.toName(loginData.lastLoginType));
        Logger2.log("SdkContext: Enter tryCallbackLoginFailed: " + errCode + ", " + errMsg + ", " + loginData);
        // The record, possibly null, is passed to the callback as is.
        callback.onLoginFailed(errCode, errMsg, loginData);
    }

    public void setApiLoginState(boolean state) {
        Logger2.log("SdkContext: setApiLoginState: " + state);
        this.apiLoginState = state;
    }

}
