package com.netease.ntunisdk.aas.channel;

/**
 * A play-time answer of a login channel, held by ChannelResultHolder.
 */
public final class DurationResult {
}
