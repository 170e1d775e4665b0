/*
 * Carries an error kind next to the message, so both can be handed on to TaskCallback.onTaskError.
 */
package com.netease.mpay.task.core;

/**
 * Why a task failed.
 */
public class TaskException extends Exception {
    public final TaskCallback.ErrorCode error;

    public TaskException(TaskCallback.ErrorCode error, String message) {
        super(message);
        this.error = error;
    }
}
