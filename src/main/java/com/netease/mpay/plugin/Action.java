/*
 * Lists the actions a plug-in executor can report, and PAY is the only one.
 */
package com.netease.mpay.plugin;

/**
 * What a plug-in executor does.
 */
public enum Action {
    PAY
}
