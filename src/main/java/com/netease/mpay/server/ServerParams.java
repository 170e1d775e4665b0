/*
 * Maps client-side values to the forms the server expects in requests.
 */
package com.netease.mpay.server;

import android.text.TextUtils;

/**
 * Values the server expects in requests.
 */
public abstract class ServerParams {
    /** login_for: what a login is for; "1" a game login, else the login type it adds. */
    public static String toLoginFor(String loginType) {
        // A null or empty type gives "1", and any other text is sent unchanged, so "9" stays "9".
        return TextUtils.isEmpty(loginType) ? "1" : loginType;
    }

    public abstract static class QrCodeChannel {
        /** The channel this client asks QR codes for: 1, the game client. */
        public static int getType() {
            return 1;
        }
    }
}
