/*
 * Holds three mutable strings set by the constructor; nothing here checks them for null.
 */
package com.netease.ntunisdk.aas;

/**
 * The account of the pending real-name check.
 */
public final class LoginInfo {
    public String sdkUid;
    public String username;
    public String platform;

    public LoginInfo(String sdkUid, String username, String platform) {
        this.sdkUid = sdkUid;
        this.username = username;
        this.platform = platform;
    }
}
