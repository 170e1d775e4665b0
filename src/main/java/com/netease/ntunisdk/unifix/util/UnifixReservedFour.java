package com.netease.ntunisdk.unifix.util;

/**
 * 基座保留类型4。
 */
public final class UnifixReservedFour {
}
