/*
 * Holds one job's speed-watch settings in volatile fields, so values written by setThreshold on
 * one thread are seen by readers on other threads.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.LogUtil;

/**
 * A PCDN job's speed watch: its client, whether it is a list job, and the PCDN buffer per second
 * it is measured against.
 */
public class SpeedMonitorModel {
    public volatile long threshold;
    public volatile String client;
    public volatile boolean isList;

    public void setThreshold(ConfigModel3.Pcdn pcdn, String client, boolean isList) {
        this.client = client;
        this.isList = isList;
        // With no PCDN config the threshold is 0.
        threshold = pcdn == null ? 0 : pcdn.buffer;
        LogUtil.i("SpeedMonitorModel", "client=" + client + " list=" + isList + " threshold=" + threshold);
    }
}
