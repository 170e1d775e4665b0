/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.netease.ntunisdk.unifix;

public final class UniFixPlaceholderZ {
}
