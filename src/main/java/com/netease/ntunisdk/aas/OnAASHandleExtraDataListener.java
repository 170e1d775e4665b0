package com.netease.ntunisdk.aas;

/**
 * A listener the game may set on AntiAddiction for extra data.
 */
public interface OnAASHandleExtraDataListener {
}
