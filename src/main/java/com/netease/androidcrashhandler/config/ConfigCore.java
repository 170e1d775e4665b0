/*
 * Reads feature switches from the kit's params on every call, so a setParam takes effect at once.
 */
package com.netease.androidcrashhandler.config;

import com.netease.androidcrashhandler.NTCrashHunterKit;

/** The crash hunter's switches, read from the kit's params. */
public class ConfigCore {
    /** Param that turns the Java OOM heap analysis on ("1"). */
    public static final String JAVA_OOM_PLUGIN = "java_oom_plugin";

    private static final ConfigCore INSTANCE = new ConfigCore();

    public static ConfigCore getInstance() {
        return INSTANCE;
    }

    public boolean isJavaOomPluginEnabled() {
        // Only the exact string "1" turns it on; a missing param, "true" or " 1" all read as off.
        return "1".equals(NTCrashHunterKit.sharedKit().getParam(JAVA_OOM_PLUGIN));
    }
}
