/*
 * Static device facts. getMacAddress scans the network interfaces for the one named wlan0 and
 * formats its six-byte address. isMuMuDevice matches the build fields against a name.
 */
package com.netease.mpay.widget;

import android.content.Context;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Facts about the device.
 */
public abstract class DeviceUtils {
    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    /** The Wi-Fi interface's hardware address, or 02:00:00:00:00:00 when the system hides it. */
    public static String getMacAddress(Context context) {
        try {
            // If listing the interfaces throws, or gives null so that Collections.list throws, the
            // catch answers with the fixed address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only wlan0 with a full six-byte address counts; other interfaces, or a missing
                // or short address, are skipped.
                if ("wlan0".equals(ni.getName()) && mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // The 0xff mask keeps negative bytes positive, so each prints as two
                        // lower-case hex digits, joined by colons, e.g. bytes 0x0a and 0xff give
                        // 0a:ff.
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            return UNKNOWN_MAC;
        }
        return UNKNOWN_MAC;
    }

    /** Whether the system is the MuMu emulator. */
    public static boolean isMuMuDevice() {
        // Joins maker, model, product and device, lower-cased with Locale.US, so the check ignores
        // case and a match in any one field is enough.
        String id = (Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT + " " + Build.DEVICE).toLowerCase(Locale.US);
        return id.contains("mumu");
    }
}
