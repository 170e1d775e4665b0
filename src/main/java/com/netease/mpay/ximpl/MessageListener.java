/*
 * Receives channel payloads that LightBridge does not treat as pay replies.
 */
package com.netease.mpay.ximpl;

public interface MessageListener {
    void onMessage(String payload);
}
