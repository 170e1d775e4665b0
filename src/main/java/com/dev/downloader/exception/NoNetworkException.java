/*
 * An IOException, so it follows the same handling as other I/O failures.
 */
package com.dev.downloader.exception;

import java.io.IOException;

/** The device has no usable network. */
public class NoNetworkException extends IOException {
    public NoNetworkException(String message) {
        super(message);
    }
}
