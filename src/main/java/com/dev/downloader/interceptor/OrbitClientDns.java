/*
 * Resolves host names for the download client: addresses stored in HttpDnsModel2 are returned
 * first. Only when a domain has none is the system resolver run, on the shared CommonThreads
 * executor, and waited on for at most timeoutMs. One instance serves every job, so setTimeout
 * changes the wait for all later lookups.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.thread.CommonThreads;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

/**
 * The download client's resolver: addresses from HTTP DNS first, else the system's, which must
 * answer within the job's "dns_timeout" (ms).
 */
public class OrbitClientDns implements Dns {
    public static final OrbitClientDns instance = new OrbitClientDns();

    /**
     * Volatile because setTimeout and lookup run on different threads; it stays at 10000 ms until
     * a positive value is set.
     */
    private volatile long timeoutMs = 10000;

    public void setTimeout(long timeoutMs) {
        // Zero or negative values are ignored, and the previous timeout is kept.
        if (timeoutMs > 0) {
            this.timeoutMs = timeoutMs;
        }
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        Queue<InetAddress> known = HttpDnsModel2.get(hostname);
        if (known != null && !known.isEmpty()) {
            // A copy is returned, so later changes to the stored queue do not alter the list
            // already handed back.
            return new ArrayList<>(known);
        }
        Future<List<InetAddress>> future = CommonThreads.getInstance().getExecutor().submit(() -> Dns.SYSTEM.lookup(hostname));
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the lookup thread, since its result will no longer be read.
            future.cancel(true);
            throw new DnsTimeoutException(hostname + ": no answer in " + timeoutMs + " ms");
        } catch (ExecutionException e) {
            // An UnknownHostException from the system resolver is passed on unchanged; any other
            // cause is wrapped in a new one that carries its text.
            if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            }
            throw new UnknownHostException(hostname + ": " + e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get cleared, so the caller's thread still sees
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new UnknownHostException(hostname + ": interrupted");
        }
    }
}
