/*
 * Plain data for one remembered account; AccountStore writes and reads every field as one JSON
 * object keyed by uid.
 */
package com.netease.mpay.storage.module;

/**
 * One account that logged in on this device.
 */
public class AccountRecord {
    /**
     * AccountStore.save overwrites this with the uid it is given, so after a save it equals the
     * record's storage key.
     */
    public String uid;
    public String userId;
    public String accessToken;
    public boolean isLoggedIn;
    /** The account's kind (1 guest, 2 registered). */
    public int type;
    /** How the account last logged in (storage.consts.LoginTypes). */
    public int loginType;
    public String clientUsername;
    /**
     * Wall-clock milliseconds, set by QrCodeLoginTask.saveLogin.
     */
    public long lastLoginTimestamp;
    public boolean isInAccountDeletion;
    public String maskRelatedMobile;
    public int bindStatus;
    public boolean bindConfirmed;
    /** The account's page that a ticket opens. */
    public String url;
}
