package com.netease.ntunisdk.unifix.util;

/**
 * 基座保留类型3。
 */
public final class UnifixReservedThree {
}
