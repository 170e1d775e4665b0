/*
 * Event kinds; ordinals are saved and switched on, so order matters.
 */
package com.netease.ntunisdk.aas;

public enum GameEventType {
    INIT,
    CHECK_ENTER,
    CHECK_QUERY,
    ENTER,
    TIMING,
    QUIT,
    QUERY,
    IS_NEED_REALNAME
}
