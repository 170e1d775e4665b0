/*
 * Shadows Environment so that external storage always reports mounted. Every call to
 * getExternalStorageDirectory makes sure the marker file exists under Robolectric's storage folder
 * before returning that folder, so any code that checks for the marker finds it.
 */
package com.netease.onmyoji;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * The start command's device: its external storage is mounted and holds the hotfix library's debug
 * marker (.data/ntUnifix/base/unifix_debug_log), so the library logs its decisions.
 */
@Implements(Environment.class)
public class ShadowDebugMarkerEnvironment extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Implementation
    protected static File getExternalStorageDirectory() {
        File storage = ShadowEnvironment.getExternalStorageDirectory();
        File marker = new File(storage, ".data/ntUnifix/base/unifix_debug_log");
        try {
            // mkdirs is true when it had to make the folders; otherwise the file is created only
            // if it is missing.
            if (marker.getParentFile().mkdirs() || !marker.exists()) {
                marker.createNewFile();
            }
        } catch (IOException e) {
            // The getter cannot throw a checked exception, so a failed create becomes unchecked.
            throw new IllegalStateException(e);
        }
        return storage;
    }
}
