/*
 * Keeps the latest value passed to updateState in a volatile static field that starts at -1, and
 * logs every change from the old value to the new one.
 */
package com.netease.mpay.widget;

import com.netease.mpay.Logger2;

/**
 * The state the module's floating widget shows: 0 logged in, others not.
 */
public abstract class WidgetUtil {
    private static volatile int sState = -1;

    public static void updateState(int state) {
        Logger2.d("WidgetUtil: state " + sState + " -> " + state);
        sState = state;
    }
}
