/*
 * Reads the app's manifest meta-data once, in the constructor, and answers lookups for the listed
 * keys from that Bundle. Each Key maps to its meta-data name. getValue turns any stored type into
 * text, and hasValue treats missing and empty alike.
 */
package com.netease.mpay.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The login platforms' settings from the app's manifest meta-data.
 */
public class ConfigReader {
    public enum Key {
        FACEBOOK_APP_ID("com.facebook.sdk.ApplicationId"),
        GOOGLE_SERVICE_CLIENT_ID("GOOGLE_SERVICE_CLIENT_ID"),
        GOOGLE_GMS_VERSION("com.google.android.gms.version");

        /**
         * Name of the manifest meta-data entry that holds this key's value.
         */
        final String metaName;

        Key(String metaName) {
            this.metaName = metaName;
        }
    }

    private final Bundle metaData;

    public ConfigReader(Context context) {
        Bundle data = null;
        try {
            // GET_META_DATA is required; without it the returned metaData is null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            data = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            data = null;
        }
        // An empty Bundle is used when the app has no meta-data or its package is not found, so
        // getValue never meets a null Bundle.
        metaData = data != null ? data : new Bundle();
    }

    /** The value as text; null when absent. */
    public String getValue(Key key) {
        Object value = metaData.get(key.metaName);
        // String.valueOf also covers values that are not text, e.g. an integer entry 12 comes back
        // as "12".
        return value == null ? null : String.valueOf(value);
    }

    public boolean hasValue(Key key) {
        String value = getValue(key);
        return value != null && !value.isEmpty();
    }
}
