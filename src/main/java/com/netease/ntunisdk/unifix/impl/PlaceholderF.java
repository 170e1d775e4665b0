package com.netease.ntunisdk.unifix.impl;

/**
 *  用于占位
 */
public final class PlaceholderF {
}
