/*
 * An IOException, so it travels the same path as read failures rather than as an Error.
 */
package com.dev.downloader.exception;

import java.io.IOException;

/** The heap could not hold a file of a RAM-mode job. */
public class JvmOOMException extends IOException {
    public JvmOOMException(String message) {
        super(message);
    }
}
