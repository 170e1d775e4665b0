/*
 * Appends a throwable's message to the caller's builder, then logs the whole builder text as an
 * error.
 */
package com.netease.ntunisdk;

import com.netease.ntunisdk.unifix.util.UniFixLog;

public final class ThrowableLogger {
    public static void logThrowable(Throwable throwable, StringBuilder builder, String tag) {
        builder.append(throwable.getMessage());
        UniFixLog.error(tag, builder.toString());
    }
}
