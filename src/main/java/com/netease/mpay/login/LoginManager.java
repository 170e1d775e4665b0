/*
 * Singleton over SdkContext and account storage. Every call reads the current app context and app
 * id afresh, so answers change once SdkContext is set up.
 */
package com.netease.mpay.login;

import android.content.Context;

import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.server.response.LoginConfig;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.storage.store.AccountStore;

/**
 * The login state of the game the module runs for (SdkContext's app id); before SdkContext.init
 * there is no login and no login setting.
 */
public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    private Context context() {
        return SdkContext.getInstance().getAppContext();
    }

    public LoginConfig getLoginConfig() {
        return LoginConfig.get(context(), SdkContext.getInstance().getAppId());
    }

    /** The type of the last login of this run; 0 before any. */
    public int getLoginType() {
        return SdkContext.getInstance().getLastLoginType();
    }

    /** The current login; null when none. */
    public AccountRecord getAccount() {
        // A new AccountStore is made on each call, and nothing is cached here.
        return context() == null ? null : new AccountStore(context()).loadAccount();
    }

    public AccountRecord getAccount(String uid) {
        return context() == null ? null : new AccountStore(context()).findRecord(uid);
    }

    public boolean needLogin() {
        AccountRecord account = getAccount();
        // A login is needed both when no account is stored and when the stored one is flagged as
        // not logged in.
        return account == null || !account.isLoggedIn;
    }
}
