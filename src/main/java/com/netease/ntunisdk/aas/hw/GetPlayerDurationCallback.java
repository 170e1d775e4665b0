/*
 * The two-way callback of the channel's play-time query: onSuccess or onFailure.
 */
package com.netease.ntunisdk.aas.hw;

/**
 * The player's type (0 adult, 1 minor, 2 no real name) and play time left, or a failure.
 */
public interface GetPlayerDurationCallback {
    void onSuccess(int type, int seconds);

    void onFailure(int code);
}
