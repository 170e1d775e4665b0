/*
 * Stand-in for the cloud host's message SDK (lpmessage, no registry serves it): a send's outcome.
 */
package com.cloudgame.lpmessage;

public interface LPSendListener {
    void onResult(boolean success, String message);
}
