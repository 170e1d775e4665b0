/*
 * Plain holder of a link's login ticket, its source and a remember flag.
 */
package com.netease.mpay.deeplink;

/**
 * A login ticket that a link brought.
 */
public class DeeplinkLoginInfo {
    public String ticket;
    public String source;
    public boolean rememberAccount;
}
