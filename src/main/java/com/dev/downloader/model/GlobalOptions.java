/*
 * Keeps per-client options set at run time and throttles reading to each client's net limit.
 * setOptions changes only the keys present, and a client without its own limit falls back to the
 * "default" client. consume is called with each chunk read and makes the reading thread sleep once
 * the limit is reached. mode is one global value, not a per-client one.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Options per client, set by "downloadsetoptions" ({"options": {"netlimit": bytes per second,
 * 0 for none; "usetmpdir": keep tmp files in the tmp dir; "mode": "low" or "normal"}, "client"}).
 * A client without its own net limit has that of "default".
 */
public class GlobalOptions {
    public enum Mode {
        Normal, Low
    }

    public static volatile Mode mode = Mode.Normal;

    private static final Map<String, Long> NET_LIMITS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> TMP_DIRS = new ConcurrentHashMap<>();
    /** Per client: the start of the current window and the bytes read in it. */
    private static final Map<String, long[]> WINDOWS = new ConcurrentHashMap<>();

    public static void setOptions(String client, JSONObject options) {
        if (options == null) {
            return;
        }
        if (options.has("netlimit")) {
            // Negative limits are stored as 0, which means no limit.
            NET_LIMITS.put(client, Math.max(0, options.optLong("netlimit", 0)));
        }
        if (options.has("usetmpdir")) {
            TMP_DIRS.put(client, BaseModel.flag(options, "usetmpdir"));
        }
        if (options.has("mode")) {
            mode = "low".equalsIgnoreCase(options.optString("mode")) ? Mode.Low : Mode.Normal;
        }
        print();
    }

    public static long getNetLimit(String client) {
        Long limit = client == null ? null : NET_LIMITS.get(client);
        if (limit == null) {
            limit = NET_LIMITS.get("default");
        }
        return limit == null ? 0 : limit;
    }

    public static boolean useTmpDir(String client) {
        // There is no fallback to "default" here: a client uses the tmp dir only if it set
        // "usetmpdir" itself.
        return client != null && Boolean.TRUE.equals(TMP_DIRS.get(client));
    }

    /**
     * Counts bytes read for the client; once its net limit is reached, sleeps until the window's
     * start plus bytes x 1000 / limit, so bytes past the limit count in the next window too.
     */
    public static void consume(String client, int bytes) throws InterruptedException {
        long limit = getNetLimit(client);
        if (limit <= 0) {
            return;
        }
        long sleep;
        // One window per client, created on first use and shared by all its reading threads
        // through the lock below.
        long[] window = WINDOWS.computeIfAbsent(client, k -> new long[2]);
        synchronized (window) {
            long now = System.currentTimeMillis();
            // A window ends after one second, or after the time its counted bytes should take at
            // the limit, whichever is longer.
            if (now - window[0] >= Math.max(1000, window[1] * 1000 / limit)) {
                window[0] = now;
                window[1] = 0;
            }
            window[1] += bytes;
            // Example with limit 1000: 600 bytes at time T open a window with no sleep. 600 more
            // at T+100 make 1200, so the thread sleeps T + 1200 - (T+100) = 1100 ms, and the next
            // call at T+1200 or later starts a new window.
            sleep = window[1] >= limit ? window[0] + window[1] * 1000 / limit - now : 0;
        }
        // Sleeps outside the lock, so other threads of the client can still count their bytes
        // meanwhile.
        if (sleep > 0) {
            Thread.sleep(sleep);
        }
    }

    public static void print() {
        LogUtil.i("GlobalOptions", "netlimit=" + NET_LIMITS + " usetmpdir=" + TMP_DIRS + " mode=" + mode);
    }
}
