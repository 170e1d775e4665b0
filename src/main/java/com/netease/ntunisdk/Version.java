/*
 * Holds the version string of this SDK module as one constant.
 */
package com.netease.ntunisdk;

public class Version {
    public static final String value = "1.6.5.1";
}
