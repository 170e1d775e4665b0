/*
 * Logs a message followed directly by the exception's toString at error level, e.g. "load failed:
 * " plus an IOException gives "load failed: java.io.IOException: ...".
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

public final class ExceptionLogger{
    public static void logException(String message, Exception exception, String tag) {
        StringBuilder messageBuilder = new StringBuilder(message);
        messageBuilder.append(exception);
        LogUtil.e(tag, messageBuilder.toString());
    }
}
