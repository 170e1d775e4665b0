package com.netease.ntunisdk.unifix.util;

/**
 * 基座保留类型1。
 */
public final class UnifixReservedOne {
}
