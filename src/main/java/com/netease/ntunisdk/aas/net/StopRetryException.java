/*
 * Tells NetTask's retry loop to stop; the only constructor sets stopCode to 1.
 */
package com.netease.ntunisdk.aas.net;

public final class StopRetryException extends Exception {

    public final int stopCode;

    public StopRetryException() {
        this.stopCode = 1;
    }
}
