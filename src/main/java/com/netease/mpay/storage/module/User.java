/*
 * Display data for the current user; QrCodeLoginTask.saveLogin sets displayInfo to the login's
 * account name.
 */
package com.netease.mpay.storage.module;

/**
 * What the pages show of the current user.
 */
public class User {
    public String ursPid;
    public String displayInfo;
}
