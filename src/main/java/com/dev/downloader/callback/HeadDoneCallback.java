/*
 * A plain signal with no arguments, for the end of an item's head step.
 */
package com.dev.downloader.callback;

/**
 * Called once per item when its head request (or the decision to skip it) is done.
 */
public interface HeadDoneCallback {
    void onDone();
}
