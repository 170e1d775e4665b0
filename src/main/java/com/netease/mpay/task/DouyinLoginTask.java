/*
 * Holds only the migrate-ticket type and its validity check.
 */
package com.netease.mpay.task;

/**
 * The DouYin login.
 */
public abstract class DouyinLoginTask {
    /** A login that moves over from another channel: its ticket and that channel. */
    public static class MigrateTicket {
        public String ticket;
        public String loginChannel;

        /**
         * Null objects, null fields and empty strings all fail; text made only of whitespace
         * passes.
         */
        public static boolean isValid(MigrateTicket t) {
            return t != null && t.ticket != null && !t.ticket.isEmpty() && t.loginChannel != null && !t.loginChannel.isEmpty();
        }
    }
}
