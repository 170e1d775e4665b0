/*
 * Lower-cases four build fields and reports an emulator when any one of them matches a known
 * emulator pattern; one match is enough.
 */
package com.netease.androidcrashhandler.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/** Tells an emulator from a device by the build's names. */
public class CEmulatorDetector {

    public static boolean detectLocal(Context context) {
        String fingerprint = lower(Build.FINGERPRINT);
        String hardware = lower(Build.HARDWARE);
        String model = lower(Build.MODEL);
        String product = lower(Build.PRODUCT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator") || fingerprint.contains("vbox")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox")
                || model.contains("emulator") || model.contains("android sdk built for")
                || product.startsWith("sdk") || product.contains("emulator") || product.contains("simulator");
    }

    private static String lower(String s) {
        // Null fields become "" and match none of the patterns; Locale.US keeps the lower-casing
        // independent of the device language.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }
}
