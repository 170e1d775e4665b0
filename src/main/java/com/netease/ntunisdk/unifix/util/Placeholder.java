/*
 * Declares an empty final class with no members or behaviour.
 */
package com.netease.ntunisdk.unifix.util;

public final class Placeholder {}
