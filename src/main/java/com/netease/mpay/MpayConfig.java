package com.netease.mpay;

/**
 * The game's settings for the module's pages.
 */
public class MpayConfig {
    /** 1 portrait, 2 landscape, 3 sensor landscape, 4 reverse landscape; other values portrait. */
    public int mScreenOrientation;
}
