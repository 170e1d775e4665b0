package com.netease.ntunisdk.unifix.util;

/**
 * 占位类,什么也不干。
 */
public final class UnifixStubTwo {
}
