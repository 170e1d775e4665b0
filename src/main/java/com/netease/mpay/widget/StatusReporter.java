/*
 * Singleton that turns events into text lines. start, setTimeDelta and recordUid set the shared
 * fields, and reportShown or reportResult append a line built from them. Values set later
 * therefore apply only to later events. Writes and add() are synchronized on the instance.
 */
package com.netease.mpay.widget;

import android.app.Activity;

import com.netease.mpay.AppContext;
import com.netease.mpay.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * The module's status events (a page shown, its outcome), each with the server-corrected time, the
 * game, the device and the last user; kept (the latest 100) and logged.
 */
public class StatusReporter {
    private static final StatusReporter sInstance = new StatusReporter();
    private final List<String> events = new ArrayList<>();
    /**
     * Seconds added to the device clock, as given by setTimeDelta; 0 until set.
     */
    private long timeDelta;
    private String gameId;
    private String deviceId;
    private String uid;

    public abstract static class TaskType {
        public static final String DASHEN_QR = "dashen_qr";
    }

    public static StatusReporter getInstance() {
        return sInstance;
    }

    public String getAppKey() {
        // Null until AppContext.appInfo is set.
        return AppContext.appInfo != null ? AppContext.appInfo.appKey : null;
    }

    public String getLibTag() {
        return "mpay";
    }

    public synchronized void start(String gameId, String deviceId) {
        this.gameId = gameId;
        this.deviceId = deviceId;
    }

    public synchronized void setTimeDelta(long seconds) {
        timeDelta = seconds;
    }

    public synchronized void recordUid(String uid) {
        this.uid = uid;
    }

    public void reportShown(Activity activity, String key) {
        add(key + ":shown");
    }

    public void reportResult(Activity activity, String key, String result) {
        // Key and result are joined with a colon, e.g. key dashen_qr and result success give
        // dashen_qr:success.
        add(key + ":" + result);
    }

    private synchronized void add(String event) {
        // Device seconds plus the delta, e.g. a device at 1000 s with a delta of 30 records 1030.
        long time = System.currentTimeMillis() / 1000 + timeDelta;
        // Fields not yet set print as the word null, e.g. game and device before start() is
        // called.
        String line = time + " " + gameId + " " + deviceId + " " + uid + " " + event;
        // At 100 lines the oldest is dropped before adding, so the list never holds more than 100.
        if (events.size() >= 100) {
            events.remove(0);
        }
        events.add(line);
        Logger2.d("StatusReporter: " + line);
    }
}
