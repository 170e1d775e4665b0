/*
 * A resolver timeout raised as an UnknownHostException, so handlers for that type also see it and
 * can still tell it apart by its class.
 */
package com.dev.downloader.exception;

import java.net.UnknownHostException;

/** The resolver did not answer in time (an UnknownHostException, so OkHttp hands it on). */
public class DnsTimeoutException extends UnknownHostException {
    public DnsTimeoutException(String message) {
        super(message);
    }
}
