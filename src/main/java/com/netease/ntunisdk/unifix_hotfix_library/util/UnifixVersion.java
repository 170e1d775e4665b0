/*
 * Holds the library version string that UnifixBaseVersionStore saves.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

public class UnifixVersion {

    public static final String LIBRARY_VERSION = "1.6.2";
}
