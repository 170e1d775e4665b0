/*
 * Holds only the migrate-ticket type and its validity check.
 */
package com.netease.mpay.task;

/**
 * The TikTok (cloud) login.
 */
public abstract class TiktokLoginTask {
    /** A login that moves over from another channel: its ticket and that channel. */
    public static class MigrateTicket {
        public String ticket;
        public String loginChannel;

        /**
         * Valid only when the object exists and both ticket and channel are non-null and
         * non-empty; whitespace still counts as content.
         */
        public static boolean isValid(MigrateTicket t) {
            return t != null && t.ticket != null && !t.ticket.isEmpty() && t.loginChannel != null && !t.loginChannel.isEmpty();
        }
    }
}
