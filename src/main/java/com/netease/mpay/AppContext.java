/*
 * Holds process-wide static settings and hooks as public fields that other classes read and write
 * directly; each field stays null until something sets it.
 */
package com.netease.mpay;

/**
 * The module's process-wide settings, filled when the game starts the module.
 */
public abstract class AppContext {
    /** The current configuration; its key separates cached auth state per configuration. */
    public static Config sConfig;
    /** Tag of the current session, recorded with each auth result. */
    public static String sTag;
    public static ActivityObserver activityObserver;
    public static LifecycleCallback lifecycleCallback;
    /** The game's id on the publishing platform (JF_GAME_ID). */
    public static String jfGameId;
    /** The game's id on the login server. */
    public static String gameId;
    public static AppInfo appInfo;

    public static class Config {
        /**
         * Final and set only in the constructor, so a Config's key never changes; a different key
         * needs a new Config.
         */
        private final String key;

        public Config(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static class AppInfo {
        /** The game's app key; "mk_" keys also serve HttpDNS. */
        public String appKey;

        /**
         * Stores the key as given; appKey stays a public field and can be replaced later.
         */
        public AppInfo(String appKey) {
            this.appKey = appKey;
        }
    }
}
