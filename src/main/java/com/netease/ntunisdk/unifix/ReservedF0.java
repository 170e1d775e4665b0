package com.netease.ntunisdk.unifix;

/**
 * 空占位类。
 */
public final class ReservedF0 {
}
