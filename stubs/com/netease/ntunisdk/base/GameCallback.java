/* Stand-in for the plug-in host framework (not part of this project): what the game hears from the host. */
package com.netease.ntunisdk.base;

public interface GameCallback {
    /** name: extendFuncCall, finishInit, loginDone, logoutDone, shareFinished, ntGuestBind, exit, deepLink; data: its JSON or code. */
    void onCallback(String name, String data);
}
