/*
 * Keeps one process-wide context: a non-null argument replaces it, and null only reads it.
 */
package com.dev.downloader.utils;

import android.content.Context;

/**
 * The application context that DownloadManager.init hands in; getInstance(null) returns it later.
 */
public class ContextRef {
    private static final ContextRef INSTANCE = new ContextRef();

    private volatile Context context;

    public static ContextRef getInstance(Context context) {
        if (context != null) {
            // The application context is kept where there is one, so an Activity passed in is not
            // held past its life.
            Context app = context.getApplicationContext();
            INSTANCE.context = app != null ? app : context;
        }
        return INSTANCE;
    }

    public Context get() {
        return context;
    }
}
