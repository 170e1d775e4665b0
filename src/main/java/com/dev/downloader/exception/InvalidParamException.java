/*
 * A checked exception, so every caller must catch or declare it.
 */
package com.dev.downloader.exception;

/** A job or an append request whose files cannot be read. */
public class InvalidParamException extends Exception {
    public InvalidParamException(String message) {
        super(message);
    }
}
