package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.UniFixLog;

/**
 * catch 块异常日志 helper：在前缀后拼接异常信息，再转发到 UniFixLog.error。
 */
public final class ExceptionLogger {
    /**
     * 将异常信息追加到 b 后转发到 UniFixLog.error。
     *
     * @param ex  捕获的异常
     * @param b   日志前缀
     * @param tag 日志 tag
     */
    public static void logException(Exception ex, StringBuilder b, String tag) {
        // Mutates the caller's builder; a null message is appended as "null".
        b.append(ex.getMessage());
        UniFixLog.error(tag, b.toString());
    }
}
