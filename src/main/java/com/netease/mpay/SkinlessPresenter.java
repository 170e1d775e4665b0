package com.netease.mpay;

/**
 * Marks a presenter whose page shows without the plug-in skin.
 */
public interface SkinlessPresenter {
}
