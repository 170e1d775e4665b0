/*
 * Gives each job a random UUID string as its name, and toString returns that same string.
 */
package com.dev.downloader.model;

import java.util.UUID;

/**
 * Names one job in the reports.
 */
public class SessionId {
    public final String id;

    private SessionId(String id) {
        this.id = id;
    }

    public static SessionId newInstance() {
        return new SessionId(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
