/*
 * Provides one shared marker object, which is told apart by reference.
 */
package com.dev.downloader.model;

/**
 * Marks a request that the PCDN plug-in rewrote (a request tag).
 */
public class PcdnTag {
    private static final PcdnTag INSTANCE = new PcdnTag();

    public static PcdnTag getInstance() {
        return INSTANCE;
    }
}
