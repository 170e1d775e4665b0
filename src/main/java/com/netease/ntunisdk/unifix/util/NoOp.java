package com.netease.ntunisdk.unifix.util;

/**
 * 无行为的空占位类
 */
public final class NoOp {
}
