/*
 * Declares an interface that has no members of its own.
 */
package com.netease.ntunisdk.aas;

public interface AasCallback {
}
