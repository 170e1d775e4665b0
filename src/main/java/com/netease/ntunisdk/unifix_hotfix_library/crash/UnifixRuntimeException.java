/*
 * Unchecked exception for the hotfix library; both constructors put TAG in front of the message,
 * so every message starts with "UnifixRuntimeException : ".
 */
package com.netease.ntunisdk.unifix_hotfix_library.crash;

public class UnifixRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "UnifixRuntimeException : ";

    public UnifixRuntimeException(String detailMessage) {
        super(TAG + detailMessage);
    }

    public UnifixRuntimeException(String detailMessage, Throwable throwable) {
        super(TAG + detailMessage, throwable);
    }

}
