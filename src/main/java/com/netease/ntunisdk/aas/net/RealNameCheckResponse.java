/*
 * Adds no fields; RealNameCheckRequest fills the inherited code and subcode.
 */
package com.netease.ntunisdk.aas.net;

public final class RealNameCheckResponse extends ApiResponse2 {
}
