/*
 * Holds the rules, fixed at construction, that PluginManagerProxy.passes applies to a skin package
 * before it is loaded.
 */
package com.netease.ntunisdk.ngplugin.common.skin;

/**
 * What a skin package must be to be loaded: at least minVersionCode, and, when verifySignature is
 * set, signed with a certificate whose MD5 (hex) is listed in signatureMd5s. sdkVersion is the skin
 * library version the plugin was built with.
 */
public final class SkinCheckInfo {
    public final long minVersionCode;
    public final String sdkVersion;
    /**
     * Each entry is compared case-insensitively with the lowercase hex MD5 of the package's first
     * signature; a null array rejects any package that needs a signature check.
     */
    public final String[] signatureMd5s;
    public final boolean verifySignature;

    public SkinCheckInfo(long minVersionCode, String sdkVersion, String[] signatureMd5s, boolean verifySignature) {
        this.minVersionCode = minVersionCode;
        this.sdkVersion = sdkVersion;
        this.signatureMd5s = signatureMd5s;
        this.verifySignature = verifySignature;
    }
}
