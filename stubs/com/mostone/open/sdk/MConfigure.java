/*
 * Stand-in for the MO open SDK (a third-party login SDK that no registry serves): its app is not
 * on this machine, so it never reports it installed.
 */
package com.mostone.open.sdk;

public class MConfigure {
    public static boolean isMOAppInstalled() {
        return false;
    }
}
