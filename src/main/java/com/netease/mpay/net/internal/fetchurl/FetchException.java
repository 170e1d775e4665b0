/*
 * Checked exception that pairs a numeric fetch error code with a message; getErrorMessage returns
 * the same text as getMessage.
 */
package com.netease.mpay.net.internal.fetchurl;

/**
 * A failed fetch. Codes: 1 bad request, 2 timeout, 3 host not reached (DNS suspected), 4 SSL,
 * 5 other I/O, 6 cancelled.
 */
public class FetchException extends Exception {
    private final int errorCode;

    public FetchException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
