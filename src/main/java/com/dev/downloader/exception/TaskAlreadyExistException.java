/*
 * An IOException, so a duplicate writer fails through the usual I/O failure path.
 */
package com.dev.downloader.exception;

import java.io.IOException;

/** Another job is already writing the same file. */
public class TaskAlreadyExistException extends IOException {
    public TaskAlreadyExistException(String message) {
        super(message);
    }
}
