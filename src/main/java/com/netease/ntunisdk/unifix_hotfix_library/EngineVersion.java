/*
 * Holds one static string, null until it is written; nothing in this class writes or checks it.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

/**
 * The engine version of the so fix that loaded at this launch. UniFixLoader sets it by reflection
 * (public and non-final for that); the engine reads it.
 */
public class EngineVersion {
    public static String engineVersion;
}
