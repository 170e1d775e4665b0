/*
 * Declares a final, empty class with no fields or methods.
 */
package com.netease.hdpsv2.cps;

public final class EmptyMarkerOne {
}
