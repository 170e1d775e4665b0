/*
 * Stand-in for the cloud-game SDK's logger (not part of this project): writes to the platform log.
 */
package com.cg.sdk;

import android.util.Log;

public class CgLog {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
