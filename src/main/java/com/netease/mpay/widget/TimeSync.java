/*
 * Holds one process-wide delta in seconds; volatile, so a value set on one thread is seen by
 * readers on others without locking.
 */
package com.netease.mpay.widget;

/**
 * How far the server's clock is ahead of the device's, in seconds.
 */
public abstract class TimeSync {
    /**
     * 0 until set, so until then the device clock is taken as the server's.
     */
    private static volatile long sDeltaSeconds;

    public static void setDeltaSeconds(long deltaSeconds) {
        sDeltaSeconds = deltaSeconds;
    }

    public static long getDeltaSeconds() {
        return sDeltaSeconds;
    }
}
