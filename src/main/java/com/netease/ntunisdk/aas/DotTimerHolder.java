/*
 * Holds the one shared DotTimer instance, created when this class loads.
 */
package com.netease.ntunisdk.aas;

public abstract class DotTimerHolder {
    public static final DotTimer DOT_TIMER;
    static{
        DOT_TIMER = new DotTimer();
    }
}
