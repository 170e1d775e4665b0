/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

public final class EmptyHolder {
}
