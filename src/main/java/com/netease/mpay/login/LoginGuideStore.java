/*
 * Reads per-user guide timestamps from a private SharedPreferences file. Each value is keyed by
 * user id and by which guide it is.
 */
package com.netease.mpay.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.runtime.SdkContext;

/**
 * When each user was last shown the mobile-link guide (and its switch guide); 0 for never.
 */
public class LoginGuideStore {
    private static final LoginGuideStore sInstance = new LoginGuideStore();

    public static LoginGuideStore getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        Context context = SdkContext.getInstance().getAppContext();
        // Before SdkContext has an app context there is no file, and every reader gets 0.
        return context == null ? null : context.getSharedPreferences("mpay_login_guide", Context.MODE_PRIVATE);
    }

    private static String key(String userId, boolean switchGuide) {
        // Each user has two keys. For example, user "u1" has "guide.u1" and "switch.u1".
        return (switchGuide ? "switch." : "guide.") + userId;
    }

    public long getLastGuideTimestamp(String userId, boolean switchGuide) {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0 : prefs.getLong(key(userId, switchGuide), 0);
    }

}
