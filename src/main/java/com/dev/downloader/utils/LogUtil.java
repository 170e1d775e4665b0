/*
 * Logs for the downloader to logcat and optionally to a per-session file, with output and level
 * read from a JSON trigger file. Log calls filter by orbitLogLevel and orbitLogOpen and print to
 * logcat directly. File lines are posted to the logger worker, whose handler callback runs init,
 * writes through a lazily opened okio sink and flushes at most once per ten seconds. init must run
 * first: it sets the folder and file that readLogTrigger, setWriteFile and sinkMsg use, registers
 * the callback and queues the message that reads the config on the logger thread.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.thread.Worker;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LogUtil {
    private static final String TAG = "DlCompact#";
    private static final String LOG_PREFIX = "[UNISDK ORBIT] ";
    /**
     * Created on the first write by the handler and used only there.
     */
    private static SimpleDateFormat format;

    public enum LogOutput {
        none,
        terminal,
        file,
        both,
    }

    /**
     * Order matters: the filters compare ordinals, so a message passes when the configured level
     * is at or beyond its own, counting from error (0) to verbose (4).
     */
    public enum LogLevel {
        error,
        warn,   // 警告，默认等级
        info,
        debug,
        verbose,
    }

    public static volatile LogOutput orbitLogOpen = LogOutput.none; // 默认不输出
    public static volatile LogOutput pcdnLogOpen = LogOutput.none;  // 默认不输出
    public static volatile LogLevel orbitLogLevel = LogLevel.warn;  // 默认warn
    public static volatile LogLevel pcdnLogLevel = LogLevel.warn;   // 默认warn
    public static volatile boolean forceLogopen = false;    // 存在logopen文件时强制开启log

    private static volatile boolean writeFileOpen = false;   // 落盘

    /**
     * True when output or level came from the config file or setLFOpen rather than from a debug
     * default. The init message uses the output flag to choose between the configured output and
     * the debug switches.
     */
    private static volatile boolean orbitLogOutputSet = false;
    private static volatile boolean orbitLogLevelSet = false;

    /**
     * Set by init. sinkMsg opens sink on this file at the first write and keeps it open.
     */
    private static File f2Write = null;
    private static BufferedSink sink = null;
    private static File logBaseFolder = null;

    /**
     * sinkMsg and format are used only from this callback, so the sink is opened and written from
     * the logger worker alone.
     */
    private static class LogHandlerCallback implements Handler.Callback {
        /**
         * Set when a flush is queued and cleared after a flush succeeds, so a burst of writes
         * leads to one delayed flush.
         */
        private boolean scheduled = false;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -362:  // init
                    readLogTrigger();   // 异步读本地文件配置
                    forceLogopen = (new File(logBaseFolder, "orbit3_logopen")).isFile();    // 检查logopen文件
                    // A configured output writes the file only for file or both. With no
                    // configured output, the debug switch or the logopen marker file turns writing
                    // on.
                    setWriteFile(orbitLogOutputSet ?
                            (orbitLogOpen == LogOutput.file || orbitLogOpen == LogOutput.both) :
                            (DownloadManager.debugOpen() || forceLogopen));
                    break;
                case -360:  // write
                    if (null == format) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    }

                    sinkMsg(format.format(new Date()));
                    sinkMsg(" ");
                    if (msg.obj instanceof String) {
                        sinkMsg((String)msg.obj);
                    } else if (msg.obj instanceof String[]) {
                        String[] args = (String[])msg.obj;
                        for (String tmp : args) {
                            sinkMsg(tmp);
                        }
                    }
                    sinkMsg("\n");

                    // Example: writes at 0 s and 3 s queue one flush at 10 s, and a write at 12 s
                    // queues the next one at 22 s.
                    if (!scheduled) {
                        scheduled = true;
                        Worker.getLoggerInstance().sendEmptyMessageDelayed(-361, 10 * 1000);
                    }
                    break;
                case -361:  // flush
                    if (null != sink) {
                        try {
                            sink.emit();
                            scheduled = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage see the message as well.
            return false;
        }
    }

    public static void init(Context ctx) {
        // Falls back to the app's external files folder "orbit3log" when there is no external
        // cache dir. If both are null, setWriteFile skips pruning.
        logBaseFolder = ctx.getExternalCacheDir();
        if (null == logBaseFolder) {
            logBaseFolder = ctx.getExternalFilesDir("orbit3log");
        }

        // A new file is named for each init from month-day and time, so name order follows the
        // timestamp, which the pruning in setWriteFile relies on.
        f2Write = new File(logBaseFolder, "orbit3_" + (new SimpleDateFormat("MMdd_HHmmss", Locale.US)).format(new Date()) + ".log");

        // The callback is registered before the init message is sent, so that message is handled
        // by it.
        Worker.registerCallback(Worker.getLoggerInstance(), new LogHandlerCallback());
        Worker.getLoggerInstance().sendEmptyMessage(-362);
    }

    /**
     * Opening prunes old log files and closing drops a pending flush. writeFileOpen is set only
     * after pruning.
     */
    public static void setWriteFile(boolean open) {
        if (open) {
            if (null != logBaseFolder) {
                File[] allfiles = logBaseFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getName();
                        return file.isFile() && name.startsWith("orbit3_") && name.endsWith(".log");
                    }
                });

                // With 9 or more matching files, sorts them by name and deletes all but the last
                // 9. For example, 12 files lose the 3 with the smallest names, and exactly 9 lose
                // none.
                if (null != allfiles && allfiles.length >= 9) {
                    Arrays.sort(allfiles, new Comparator<File>() {
                        @Override
                        public int compare(File file, File t1) {
                            String name1 = file.getName();
                            String name2 = t1.getName();
                            return name1.compareTo(name2);
                        }
                    });

                    for (int i = 0; i < allfiles.length - 9; i++) {
                        allfiles[i].delete();
                    }
                }
            }
        } else {
            Worker.getLoggerInstance().removeMessages(-361);
        }

        writeFileOpen = open;
    }

    /**
     * Forces file and logcat output. The level becomes verbose unless the config file already set
     * one.
     */
    public static void setLFOpen() {
        setWriteFile(true);
        orbitLogOpen = LogOutput.both;
        orbitLogOutputSet = true;
        if (!orbitLogLevelSet) {
            orbitLogLevel = LogLevel.verbose;
        }
    }

    /**
     * Reads the JSON trigger in the log folder. Top-level keys form a shared setting, and the
     * orbit and orbitpcdn channel objects inherit their missing fields from it. Without a channels
     * object, both channels use the top-level setting.
     */
    private static void readLogTrigger() {
        LogSetting configuredSingleSetting = null;
        LogSetting configuredOrbitSetting = null;
        LogSetting configuredPcdnSetting = null;
        final String LOG_FILE_FOR_TRIGGER= "unisdk_log_open.json";

        File trig = new File(logBaseFolder, LOG_FILE_FOR_TRIGGER);
        if (trig.exists()) {
            String s = source(trig);
            try {
                JSONObject log_open_obj = new JSONObject(s);
                JSONObject channels = log_open_obj.optJSONObject("channels");
                // Legacy mode applies when no logLevel key appears at the top level or in either
                // channel. In that mode logOpen is one number that gives both output and level.
                boolean legacyMode = !hasLogLevel(log_open_obj)
                        && !hasLogLevel(channelObject(channels, "orbit"))
                        && !hasLogLevel(channelObject(channels, "orbitpcdn"));

                configuredSingleSetting = parseSetting(log_open_obj, null, legacyMode);
                if (null == channels) {
                    configuredOrbitSetting = configuredSingleSetting;
                    configuredPcdnSetting = configuredSingleSetting;
                } else {
                    configuredOrbitSetting = parseSetting(channels.optJSONObject("orbit"), configuredSingleSetting, legacyMode);
                    configuredPcdnSetting = parseSetting(channels.optJSONObject("orbitpcdn"), configuredSingleSetting, legacyMode);
                }
            } catch (Exception e) {
                Log.w("DlCompact#LogConfig", "parse " + LOG_FILE_FOR_TRIGGER + " error", e);
                // On any parse failure, the pcdn output and level keep their current values.
                configuredPcdnSetting = null;
            }
        }

        LogSetting orbitSetting = configuredOrbitSetting;
        // Without a configured orbit setting, the debug switches supply one. If neither switch is
        // on, the current output and level stay but both set flags are cleared.
        if (null == orbitSetting) { // no configured info
            orbitSetting = debugSetting();
        }

        if (null != orbitSetting) {
            orbitLogOpen = orbitSetting.output;
            orbitLogLevel = orbitSetting.level;
            orbitLogOutputSet = orbitSetting.outputSet;
            orbitLogLevelSet = orbitSetting.levelSet;
        } else {
            orbitLogOutputSet = false;
            orbitLogLevelSet = false;
        }

        // pcdn values change only when the file configured them; unlike orbit, there is no debug
        // fallback.
        if (null != configuredPcdnSetting) {
            pcdnLogOpen = configuredPcdnSetting.output;
            pcdnLogLevel = configuredPcdnSetting.level;
        }
    }

    public static void i(String cls, String msg) {
        // An info message passes only at info, debug or verbose. Its file line goes through
        // writeFile, which checks only writeFileOpen, so file output does not depend on
        // orbitLogOpen.
        if (orbitLogLevel.ordinal() >= LogLevel.info.ordinal()) {
            if (orbitLogOpen == LogOutput.both || orbitLogOpen == LogOutput.terminal) {
                Log.i(TAG + cls, LOG_PREFIX + msg);
            }

            writeFile("Info/", cls, ": ", msg);
        }
    }

    /**
     * Logs to logcat and to the file regardless of the level and output settings.
     */
    public static void i_f(String cls, String msg) {
        Log.i(TAG + cls, LOG_PREFIX + msg);

        writeFile("Info/", cls, ": ", msg);
    }

    public static void w(String cls, String msg) {
        if (orbitLogLevel.ordinal() >= LogLevel.warn.ordinal()) {
            if (orbitLogOpen == LogOutput.both || orbitLogOpen == LogOutput.terminal) {
                Log.w(TAG + cls, LOG_PREFIX + msg);
            }

            writeFile("Warning/", cls, ": ", msg);
        }
    }

    /**
     * Errors skip the level check and reach logcat whenever output is terminal or both.
     */
    public static void e(String cls, String msg) {
        if (orbitLogOpen == LogOutput.both || orbitLogOpen == LogOutput.terminal) {
            Log.e(TAG + cls, LOG_PREFIX + msg);
        }

        writeFile("Error/", cls, ": ", msg);
    }

    /**
     * Notices use warn's threshold but appear at info priority in logcat.
     */
    public static void n(String cls, String msg) {
        if (orbitLogLevel.ordinal() >= LogLevel.warn.ordinal()) {
            if (orbitLogOpen == LogOutput.both || orbitLogOpen == LogOutput.terminal) {
                Log.i(TAG + cls, LOG_PREFIX + msg);
            }

            writeFile("Notice/", cls, ": ", msg);
        }
    }

    /**
     * Posts the parts as one message. The handler writes a timestamp and a space, then each part,
     * then a newline, for example "Info/", cls, ": ", msg.
     */
    private static void writeFile(String... args) {
        if (writeFileOpen) {
            Message.obtain(Worker.getLoggerInstance(), -360, args).sendToTarget();
        }
    }

    /**
     * Returns the whole file as UTF-8 text, or null when reading fails.
     */
    private static String source(File file){
        String result = null;
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            result = source.readUtf8();
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void sinkMsg(String msg) {
        // Rechecks writeFileOpen because writing may be turned off between posting and handling.
        // If f2Write was never set by init, the text is dropped.
        if (!writeFileOpen) return;

        try {
            if (null == sink) {
                if (null != f2Write) {
                    sink = Okio.buffer((Okio.sink(f2Write)));
                }
            }

            if (null != sink) {
                sink.writeUtf8(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            Log.e(TAG, "" + throwable);
        }
    }

    private static final class LogSetting {
        final LogOutput output;
        final LogLevel level;
        final boolean outputSet;
        final boolean levelSet;

        LogSetting(LogOutput output, LogLevel level, boolean outputSet, boolean levelSet) {
            this.output = output;
            this.level = level;
            this.outputSet = outputSet;
            this.levelSet = levelSet;
        }
    }

    /**
     * Returns parent when obj is missing or sets nothing. In legacy mode, logOpen of 0 or less
     * gives none and counts as set, while a positive value gives terminal with outputSet false and
     * a level from legacyLevel. For example, logOpen 3 gives terminal, info, outputSet false and
     * levelSet true.
     */
    private static LogSetting parseSetting(JSONObject obj, LogSetting parent, boolean legacyMode) {
        if (null == obj) return parent;

        if (legacyMode) {
            if (!obj.has("logOpen")) return parent;

            Integer logOpenValue = toInteger(obj.opt("logOpen"));
            if (null == logOpenValue) {
                Log.w("DlCompact#LogConfig", "invalid logOpen: " + obj.opt("logOpen") + ", treat as not configured");
                return parent;
            }

            int logOpen = logOpenValue;
            return new LogSetting(logOpen <= 0 ? LogOutput.none : LogOutput.terminal, legacyLevel(logOpen), logOpen <= 0, true);
        }

        // Example: a top level {"logLevel":"debug"} and an orbit channel {"logOpen":"file"} give
        // orbit file and debug, with both flags true and the level taken from the parent. With no
        // parent, a missing field defaults to terminal or warn and stays unset.
        LogOutput output = null;
        LogLevel level = null;
        boolean outputSet = false;
        boolean levelSet = false;
        if (obj.has("logOpen")) {
            output = getLogOutput(obj.opt("logOpen"));
            outputSet = true;
        }
        if (obj.has("logLevel")) {
            level = getLogLevel(obj.opt("logLevel"));
            levelSet = true;
        }

        if (null == output && null == level) {
            return parent;
        }

        if (null != parent) {
            if (null == output) {
                output = parent.output;
                outputSet = parent.outputSet;
            }
            if (null == level) {
                level = parent.level;
                levelSet = parent.levelSet;
            }
        }

        if (null == output) output = LogOutput.terminal;
        if (null == level) level = LogLevel.warn;

        return new LogSetting(output, level, outputSet, levelSet);
    }

    /**
     * Used only for the orbit channel when nothing was configured. Its flags stay false, so the
     * init message reads the debug switches to decide on file output.
     */
    private static LogSetting debugSetting() {
        if (DownloadManager.debugOpen()) {
            return new LogSetting(LogOutput.both, LogLevel.verbose, false, false);
        }

        if (UniBaseUtil.isUniSdkDebugOn()) {
            return new LogSetting(LogOutput.terminal, LogLevel.verbose, false, false);
        }

        return null;
    }

    /**
     * Maps 1 or less to error, 2 to warn, 3 to info, and 4 and above to verbose. Used for legacy
     * logOpen values and for numeric logLevel values.
     */
    private static LogLevel legacyLevel(int logOpen) {
        if (1 >= logOpen) {
            return LogLevel.error;
        } else if (2 == logOpen) {
            return LogLevel.warn;
        } else if (3 == logOpen) {
            return LogLevel.info;
        }
        return LogLevel.verbose;
    }

    /**
     * Numbers go through legacyLevel, so 4 means verbose and not the debug ordinal. Names match
     * case-insensitively, and anything else falls back to warn.
     */
    private static LogLevel getLogLevel(Object value) {
        Integer intValue = toInteger(value);
        if (null != intValue) {
            return legacyLevel(intValue);
        }

        for (LogLevel v : LogLevel.values()) {
            if (Untitles.equalsIgnoreCase(v.name(), String.valueOf(value))) {
                return v;
            }
        }

        Log.w("DlCompact#LogConfig", "unknown logLevel: " + value + ", fallback to " + LogLevel.warn.name());
        return LogLevel.warn;
    }

    /**
     * Numbers index LogOutput by ordinal, capped at both: 2 gives file, 7 gives both, and 0 or
     * less gives none. Names match case-insensitively, and unknown values fall back to both.
     */
    private static LogOutput getLogOutput(Object value) {
        Integer intValue = toInteger(value);
        if (null != intValue) {
            if (intValue <= 0) return LogOutput.none;
            return LogOutput.values()[Math.min(intValue, LogOutput.both.ordinal())];
        }

        for (LogOutput v : LogOutput.values()) {
            if (Untitles.equalsIgnoreCase(v.name(), String.valueOf(value))) {
                return v;
            }
        }

        Log.w("DlCompact#LogConfig", "unknown logOpen: " + value + ", fallback to " + LogOutput.both.name());
        return LogOutput.both;
    }

    /**
     * Accepts JSON numbers, truncating a fraction such as 2.9 to 2, and trimmed numeric strings.
     * Anything else gives null.
     */
    private static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean hasLogLevel(JSONObject obj) {
        return null != obj && obj.has("logLevel");
    }

    private static JSONObject channelObject(JSONObject obj, String key) {
        return null == obj ? null : obj.optJSONObject(key);
    }
}
