/*
 * Game-facing user: copies the user id from a LoginResult, and extLoginData stays null until
 * something sets it.
 */
package com.netease.mpay;

import com.netease.mpay.intent.LoginResult;

/**
 * A logged-in user as the game receives it.
 */
public class User {
    public String uid;
    public AuthenticationCallback.LoginData extLoginData;

    public User(LoginResult result) {
        uid = result.userId;
    }

    @Override
    public String toString() {
        return "User{uid='" + uid + "', extLoginData=" + extLoginData + "}";
    }
}
