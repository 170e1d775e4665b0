/*
 * A plain holder that StorageManager.ModuleStorage fills from the stored "module" JSON, where keys
 * the server left out read as false, 0 or null.
 */
package com.netease.mpay.storage.module;

/**
 * The game's account settings as the server last sent them (the auth reply's "config").
 */
public class AccountModule {
    public boolean reportEnabled;
    public String reportConfig;
    public String scanConfig;
    public boolean keepGuestUdid;
    public boolean keepExLoginInfos;
    public int maxExLoginInfos;
    public int iosCheckstandFlag;
    public int hmCheckstandFlag;
    public String h5CheckstandConfig;
}
