/*
 * Keeps a bounded, thread-safe log of failed HTTP DNS queries in one shared instance; ReportInfo
 * reads it as "httpdns_fail".
 */
package com.dev.downloader.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Failed HTTP DNS queries ("service host#ip#domain#message"), kept for the next report; at most
 * the last 20.
 */
public class HttpDnsFailure {
    private static final HttpDnsFailure INSTANCE = new HttpDnsFailure();

    final Queue<String> failures = new ConcurrentLinkedQueue<>();

    public static HttpDnsFailure getInstance() {
        return INSTANCE;
    }

    public void append(String failure) {
        failures.add(failure);
        // Drops the oldest entries right after each add, so only the newest stay.
        while (failures.size() > 20) {
            failures.poll();
        }
    }
}
