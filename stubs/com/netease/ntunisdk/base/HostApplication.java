/* Stand-in for the plug-in host framework (not part of this project): the game's Application, whose onCreate runs the host's application hooks. */
package com.netease.ntunisdk.base;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SdkMgr.handleOnApplicationCreate(this);
    }
}
