/*
 * Declares an empty final class with no members.
 */
package com.netease.ntunisdk.atr;

public final class AppTimeRecorderUtil {
}
