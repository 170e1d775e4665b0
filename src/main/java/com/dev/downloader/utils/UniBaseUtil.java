/*
 * Reads the UDID and two integer props from the host SDK instance and keeps the server clock
 * offset. Server time is device time plus the offset taken from the last Date passed to
 * onServerDate. Each method copes with a host SDK that cannot be reached.
 */
package com.dev.downloader.utils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.Date;

/**
 * What the downloader takes from the host SDK (SdkMgr and its props), and the server time.
 */
public class UniBaseUtil {
    /** Server time minus device time, from the last HTTP Date header seen; null until one is. */
    private static volatile Long serverTimeOffsetMs;

    public static String getUDID() {
        SdkBase host = host();
        String udid = host == null ? null : host.getUdid();
        // The UDID is an empty string, never null, when there is no host or no UDID.
        return udid == null ? "" : udid;
    }

    /** Seconds since the epoch on the servers' clock; throws until a server has told its time. */
    public static long getUniBaseTimeInUnix() {
        Long offset = serverTimeOffsetMs;
        if (offset == null) {
            throw new IllegalStateException("no server time yet");
        }
        // A server Date 1500 ms ahead of the device gives an offset of 1500, so a device time of
        // 10000 ms reads as 11 s.
        return (System.currentTimeMillis() + offset) / 1000;
    }

    public static void onServerDate(Date date) {
        if (date != null) {
            serverTimeOffsetMs = date.getTime() - System.currentTimeMillis();
        }
    }

    /** The host prop "EB" is 1 in builds for the EB region. */
    public static boolean isEB() {
        SdkBase host = host();
        return host != null && host.getPropInt("EB", 0) == 1;
    }

    /** The host prop "DEBUG_MODE" is 1 in debug runs. */
    public static boolean isUniSdkDebugOn() {
        SdkBase host = host();
        return host != null && host.getPropInt("DEBUG_MODE", 0) == 1;
    }

    private static SdkBase host() {
        try {
            return SdkMgr.getInst();
        } catch (Throwable e) {
            return null;
        }
    }
}
