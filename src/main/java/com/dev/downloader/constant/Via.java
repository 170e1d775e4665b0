/*
 * Sent as its name in the "via" field of a file event.
 */
package com.dev.downloader.constant;

/**
 * Where a finished file came from: the network, or the disk when it was already complete there.
 */
public enum Via {
    Network, Disk
}
