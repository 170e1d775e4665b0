/*
 * Final class with no members, so it carries no state or behaviour.
 */
package com.netease.ntunisdk.unifix.util;

public final class PlaceholderUtils {
}
