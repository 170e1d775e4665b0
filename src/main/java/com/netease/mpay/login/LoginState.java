/*
 * reset clears the game's session storage through StorageManager; it does nothing while SdkContext
 * has no app context.
 */
package com.netease.mpay.login;

import android.content.Context;

import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.storage.StorageManager;

/**
 * What a login flow keeps while it runs: the session storage of the game.
 */
public abstract class LoginState {
    public static void reset() {
        Context context = SdkContext.getInstance().getAppContext();
        if (context != null) {
            new StorageManager(context, SdkContext.getInstance().getAppId()).getSessionStorage().clear();
        }
    }
}
