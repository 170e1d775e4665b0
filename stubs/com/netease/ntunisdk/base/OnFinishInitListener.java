/* Stand-in for the plug-in host framework (not part of this project): init result listener. */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
