/*
 * Callback with a change code plus the last and present version codes.
 */
package com.netease.ntunisdk.unifix.listener;

/**
 * Hears how the running version relates to the one recorded at the last start.
 */
public interface UFVersionChangeListener {
    void result(int changeCode, int lastTimeVerCode, int presentVerCode);
}
