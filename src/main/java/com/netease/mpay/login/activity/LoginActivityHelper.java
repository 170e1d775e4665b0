/*
 * Login-page checks that read app-wide state through SdkContext and LoginManager.
 */
package com.netease.mpay.login.activity;

import com.netease.mpay.login.LoginManager;
import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.storage.consts.LoginTypes;

/**
 * What the login pages check.
 */
public abstract class LoginActivityHelper {
    /** Mobile auth login is offered unless the game's login settings leave it out. */
    public static boolean isMobileAuthEnabled() {
        // The context is checked first, so the login settings are never asked for before
        // SdkContext has a context.
        return SdkContext.getInstance().getAppContext() != null
                && !LoginManager.getInstance().getLoginConfig().isExcluded(null, LoginTypes.MOBILE_AUTH);
    }
}
