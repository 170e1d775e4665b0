/*
 * Reads the stored login config once at creation and hands out each login type's settings from
 * that reading.
 */
package com.netease.mpay.server.response;

import android.content.Context;

/**
 * The game's login settings, per login type.
 */
public class ConfigCache {
    private final LoginConfig config;

    private ConfigCache(LoginConfig config) {
        this.config = config;
    }

    public static ConfigCache get(Context context, String gameId) {
        return new ConfigCache(LoginConfig.get(context, gameId));
    }

    /**
     * Each call builds a new LoginConfig from the reading made in get, so saves made after that
     * don't show here.
     */
    public LoginConfig getConfig(int loginType) {
        return config.getTypeConfig(loginType);
    }
}
