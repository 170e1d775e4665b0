/*
 * Keeps a bounded log of HTTP DNS answers, one "domain#[ip, ...]#ms" text each; ReportInfo sends
 * it as "httpdns".
 */
package com.dev.downloader.model;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * HTTP DNS answers ("domain#ips#ms"), kept for the next report; at most the last 20.
 */
public class DnsRecords {
    static final Queue<String> RECORDS = new ConcurrentLinkedQueue<>();

    public static void appendHttpDns(String domain, String[] ips, long ms) {
        RECORDS.add(domain + '#' + Arrays.toString(ips) + '#' + ms);
        // Trims the oldest records from the head right after each add.
        while (RECORDS.size() > 20) {
            RECORDS.poll();
        }
    }
}
