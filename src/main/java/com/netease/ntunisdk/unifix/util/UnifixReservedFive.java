package com.netease.ntunisdk.unifix.util;

/**
 * 基座保留类型5。
 */
public final class UnifixReservedFive {
}
