/*
 * Subclasses receive either onSuccess with the task's result object or onTaskError with an error
 * kind and a message meant for the user.
 */
package com.netease.mpay.task.core;

/**
 * A task's outcome, on the main thread: its result, or the kind of error and a message to show.
 */
public abstract class TaskCallback {
    public enum ErrorCode {
        /** No answer from the server. */
        ERR_NETWORK,
        /** The server refused; the message is its reason. */
        ERR_SERVER,
        /** An answer the module cannot read. */
        ERR_DATA,
        /** The task needs a logged-in account. */
        ERR_LOGIN_REQUIRED,
        /** The QR code is no longer valid. */
        ERR_QR_CODE_EXPIRED
    }

    /**
     * The result's type depends on the task; PayOrderTask, for one, gives a PayOrderResponse, so
     * receivers cast it.
     */
    public abstract void onSuccess(Object result);

    public abstract void onTaskError(ErrorCode error, String message);
}
