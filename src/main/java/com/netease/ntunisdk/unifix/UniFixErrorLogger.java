/*
 * Logs a throwable at error level under coreTag, with its text appended straight after prefix.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.UniFixLog;

/**
 * 日志处理
 */
public final class UniFixErrorLogger {

    public static void logError(String prefix, Throwable e, String coreTag) {
        UniFixLog.error(coreTag, new StringBuilder(prefix).append(e).toString());
    }
}
