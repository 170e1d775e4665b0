/*
 * Callback for update states, one call per state with its code and text.
 */
package com.netease.ntunisdk.unifix.listener;

/**
 * Hears the update's states (codes of Share.ShareCallbackCode) with a message or tag.
 */
public interface UniFixUpdateStateListener {
    void onUniFixUpdateFinish(int code, String msg);
}
