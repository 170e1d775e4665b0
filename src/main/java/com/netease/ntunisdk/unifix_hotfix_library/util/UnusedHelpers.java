/*
 * Declares an empty final class with no fields or methods.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

@SuppressWarnings("unused")
public final class UnusedHelpers {
}
