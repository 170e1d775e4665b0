/*
 * One static Logger shared by the module; formatLog only adds a prefix, e.g. ("AAS-Net", "x")
 * gives "[AAS-Net] x".
 */
package com.netease.ntunisdk.aas.wigdet;

import com.netease.ntunisdk.core.logs.Logger;

/**
 * The module's logger; formatLog puts the module name (AAS-Core, AAS-Net, AAS-UI, AAS-Channel)
 * in front of a message.
 */
public abstract class AasLog {
    public static final Logger logger = new Logger("UniSDK AAS");

    public static String formatLog(String module, String msg) {
        return "[" + module + "] " + msg;
    }
}
