/*
 * Finds the game's JF_GAME_ID for building links, preferring the module's setting over the app's
 * manifest.
 */
package com.netease.mpay.deeplink;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.netease.mpay.AppContext;
import com.netease.mpay.Logger2;

/**
 * The links into the game (scheme "neteasempay" + the game's JF_GAME_ID).
 */
public abstract class DeeplinkHelper {
    /** The game's JF_GAME_ID: the module's setting, else the app's meta-data JF_GAME_ID; null when neither. */
    public static String getJfGameId(Context context) {
        if (!TextUtils.isEmpty(AppContext.jfGameId)) {
            return AppContext.jfGameId;
        }
        try {
            // GET_META_DATA is needed here; without it the metaData bundle is left null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString("JF_GAME_ID") : null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.logException(e);
            return null;
        }
    }
}
