package com.netease.ntunisdk.unifix.util;

/**
 * 基座保留类型2。
 */
public final class UnifixReservedTwo {
}
