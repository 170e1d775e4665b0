/*
 * Defines the two outcomes a game receives for a login. LoginData carries what is known of the
 * attempt, and OnceLoginData holds per-login flags that clear resets to null.
 */
package com.netease.mpay;

/**
 * How the game hears of a login's end.
 */
public interface AuthenticationCallback {
    void onLoginSuccess(User user);

    /** code 2: cancelled by the user; 1: failed. */
    void onLoginFailed(int code, String message, LoginData loginData);

    /** What is known of the login attempt. */
    class LoginData {
        /** 0 fine, 3 network failure, 5 server busy. */
        public int networkErrCode;
        public int lastLoginType;
        public boolean isTokenLogin;
        /**
         * Final, so the same holder stays attached to this LoginData; clear resets its flags
         * instead of replacing it.
         */
        public final OnceLoginData onceLoginData = new OnceLoginData();

        @Override
        public String toString() {
            // The once-only flags are left out of this text.
            return "LoginData{networkErrCode=" + networkErrCode + ", lastLoginType=" + lastLoginType
                    + ", isTokenLogin=" + isTokenLogin + "}";
        }
    }

    /** Flags that hold for one login only. */
    class OnceLoginData {
        public Boolean isQuickLoginNoProtocol;
        public Boolean isDirectLogin;

        public void clear() {
            isQuickLoginNoProtocol = null;
            isDirectLogin = null;
        }
    }
}
