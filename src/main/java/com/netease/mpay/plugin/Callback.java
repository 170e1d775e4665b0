/*
 * Receives the outcome of a plug-in run as a code and a text.
 */
package com.netease.mpay.plugin;

public interface Callback {
    void invoke(int code, String result);
}
