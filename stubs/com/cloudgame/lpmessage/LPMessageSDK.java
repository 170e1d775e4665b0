/*
 * Stand-in for the cloud host's message SDK (lpmessage, no registry serves it). The cloud host is
 * a peer in this process: the app runs "in the cloud" while a host peer is attached
 * (attachHost); the app's messages reach the host's handler, and the host's deliver() reaches the
 * app's handler. Without a host a send fails.
 */
package com.cloudgame.lpmessage;

import android.content.Context;

import java.util.UUID;

public class LPMessageSDK {
    private static final LPMessageSDK INSTANCE = new LPMessageSDK();
    private LPMessageHandler appHandler;
    private LPMessageHandler host;

    public static LPMessageSDK getInstance(Context context, String packageName) {
        return INSTANCE;
    }

    /** The host side: attaches the cloud host (null detaches it). */
    public static synchronized void attachHost(LPMessageHandler hostHandler) {
        INSTANCE.host = hostHandler;
    }

    /** The host side: sends a message to the app; false when the app has no handler. */
    public static boolean deliver(String payload) {
        LPMessageHandler handler;
        synchronized (LPMessageSDK.class) {
            handler = INSTANCE.appHandler;
        }
        if (handler == null) {
            return false;
        }
        handler.onReceiveMessage(new LPMessageInfo(UUID.randomUUID().toString(), payload));
        return true;
    }

    public void lpSetMessageHandler(LPMessageHandler handler) {
        synchronized (LPMessageSDK.class) {
            appHandler = handler;
        }
    }

    public void lpSendMessage(String text, LPSendListener listener) {
        LPMessageHandler peer;
        synchronized (LPMessageSDK.class) {
            peer = host;
        }
        if (peer != null) {
            peer.onReceiveMessage(new LPMessageInfo(UUID.randomUUID().toString(), text));
        }
        if (listener != null) {
            listener.onResult(peer != null, peer != null ? "sent" : "no cloud host");
        }
    }

    public boolean lpIsRunningCloud() {
        synchronized (LPMessageSDK.class) {
            return host != null;
        }
    }

    public void lpDisconnect() {
        synchronized (LPMessageSDK.class) {
            appHandler = null;
        }
    }
}
