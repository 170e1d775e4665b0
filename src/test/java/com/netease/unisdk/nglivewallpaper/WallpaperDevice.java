/*
 * Shadows WallpaperManager with one static WallpaperInfo. choose builds it from the service's
 * manifest entry, reset clears it, and getWallpaperInfo returns whatever is current. Because the
 * field is static it survives from one test to the next, so every test that reads it calls choose
 * or reset first.
 */
package com.netease.unisdk.nglivewallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * The device's live wallpaper (Robolectric shadow, set in robolectric.properties for every test and
 * the start command): the system chooser sets a service as the wallpaper, and WallpaperManager
 * reports it. Robolectric's own WallpaperManager shadow needs a newer SDK than the tests run on.
 */
@Implements(WallpaperManager.class)
public class WallpaperDevice {
    /**
     * Null stands for a still wallpaper, which is what getWallpaperInfo then reports.
     */
    private static WallpaperInfo current;

    /** What the user does in the chooser: this service becomes the live wallpaper. */
    public static void choose(Context context, ComponentName service) throws Exception {
        Intent intent = new Intent().setComponent(service);
        // GET_META_DATA is needed because WallpaperInfo reads the service's wallpaper meta-data.
        // If the service is not declared, the list is empty and get(0) throws.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        current = new WallpaperInfo(context, found.get(0));
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return current;
    }

    /** A device with a still wallpaper. */
    public static void reset() {
        current = null;
    }
}
