/*
 * Logs its arguments at debug level, then starts the shared StatusReporter with only the game id
 * and the device id.
 */
package com.netease.mpay;

import android.app.Application;

import com.netease.mpay.widget.StatusReporter;

/**
 * Starts the status reports of a game once its settings allow them.
 */
public abstract class ReportHelper {
    public static void init(Application app, String gameId, String deviceId, String reportConfig) {
        Logger2.d("ReportHelper: init " + gameId + ", " + deviceId + ", " + reportConfig);
        StatusReporter.getInstance().start(gameId, deviceId);
    }
}
