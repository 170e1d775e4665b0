/*
 * Builds a job's report id from the first eight characters of its session id, an underscore and
 * the current time in ms. The session id must be at least eight characters long, or substring
 * throws.
 */
package com.dev.downloader.model;

/**
 * The job's id in the reports: its session and the moment it was made.
 */
public class OrbitId {
    public final String id;

    private OrbitId(String id) {
        this.id = id;
    }

    public static OrbitId newInstance(SessionId sessionId) {
        return new OrbitId(sessionId.id.substring(0, 8) + "_" + System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return id;
    }
}
