/*
 * Stand-in for the cloud host's message SDK (lpmessage, no registry serves it): receives the
 * host's messages.
 */
package com.cloudgame.lpmessage;

public interface LPMessageHandler {
    void onReceiveMessage(LPMessageInfo info);
}
