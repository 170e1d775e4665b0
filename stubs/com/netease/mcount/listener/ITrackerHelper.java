/*
 * Stand-in for the client-log SDK's page tracking interface (not part of this project): what a
 * tracked page tells the SDK about itself.
 */
package com.netease.mcount.listener;

import android.content.Context;

import java.util.Map;

public interface ITrackerHelper {
    String getAppKey();

    String getLibTag();

    String getTrackName(Context context);

    Map<String, Object> getTrackProperties(Context context);

    boolean isIgnored();
}
