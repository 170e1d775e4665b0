/*
 * Declares an empty final class with no fields or methods.
 */
package com.netease.hdpsv2;

public final class UnusedHolder {
}
