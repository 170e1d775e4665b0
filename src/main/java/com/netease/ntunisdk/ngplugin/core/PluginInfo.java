/*
 * Pairs a loaded skin package's PackageInfo with the AssetManager that reads it; both fields are
 * public and can be changed.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

/**
 * A loaded skin package: its package info and an AssetManager over it.
 */
public final class PluginInfo {
    public PackageInfo mPackageInfo;
    public AssetManager mAssetManager;

    public PluginInfo(PackageInfo packageInfo, AssetManager assetManager) {
        this.mPackageInfo = packageInfo;
        this.mAssetManager = assetManager;
    }
}
