/*
 * Stores elapsedRealtime marks per key in a weak, synchronized map, so a key that becomes
 * unreachable loses its mark.
 */
package com.dev.downloader.utils;

import android.os.SystemClock;

import com.dev.downloader.model.BaseModel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stopwatches keyed by an object. getConsumedMilSec reads and forgets a mark, so it gives 0 when
 * nothing was marked since.
 */
public class TimeRecordUtil {
    private static final Map<Object, Long> MARKS = Collections.synchronizedMap(new WeakHashMap<Object, Long>());

    public static void mark(Object key) {
        if (key != null) {
            // elapsedRealtime counts deep sleep and ignores wall-clock changes.
            MARKS.put(key, SystemClock.elapsedRealtime());
        }
    }

    public static void markIfNotExist(Object key) {
        // Keeps the earliest mark, so repeated calls measure from the first one.
        if (key != null && !MARKS.containsKey(key)) {
            mark(key);
        }
    }

    public static long getConsumedMilSec(Object key) {
        Long start = key == null ? null : MARKS.remove(key);
        return start == null ? 0 : SystemClock.elapsedRealtime() - start;
    }

    /** Logs the time since the job's model was marked at its start. */
    public static void print(BaseModel base) {
        if (base != null) {
            // This read consumes the mark, so a second print without a new mark logs 0.
            LogUtil.i("TimeRecordUtil", "downloadid=" + base.downloadid + " cost(ms)=" + getConsumedMilSec(base));
        }
    }
}
