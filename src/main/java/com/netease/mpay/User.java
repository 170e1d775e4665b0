package com.netease.mpay;

/**
 * A logged-in user as the game receives it.
 */
public class User {
    public String uid;
    public AuthenticationCallback.LoginData extLoginData;

    @Override
    public String toString() {
        return "User{uid='" + uid + "', extLoginData=" + extLoginData + "}";
    }
}
