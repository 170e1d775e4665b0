/*
 * Callback interface whose single method receives an elapsed duration in milliseconds.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

public interface ElapsedCallback {
    void onElapsed(long elapsedMillis);
}
