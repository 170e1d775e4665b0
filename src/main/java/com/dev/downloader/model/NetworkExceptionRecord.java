/*
 * Counts one job's network failures per host and HTTP status, thread-safe; ReportInfo sends the
 * counts as "network_errors".
 */
package com.dev.downloader.model;

import com.dev.downloader.task.ItemTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job's network failures, counted by "host#code", for its reports.
 */
public class NetworkExceptionRecord {
    final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    public void append(ItemTask task, String host) {
        // Example: host "a.com" with httpCode 404 counts under "a.com#404", and a null host gives
        // "#404".
        String key = (host == null ? "" : host) + '#' + task.httpCode;
        counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }
}
