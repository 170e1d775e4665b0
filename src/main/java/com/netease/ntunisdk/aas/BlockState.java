/*
 * Immutable record of a block: its source code, message and wall-clock creation time.
 * AntiBlockQueue reads source to decide replacement and replay.
 */
package com.netease.ntunisdk.aas;

public final class BlockState {

    public final int source;
    public final String message;
    public final long timestamp;

    public BlockState(int source, String message) {
        this.source = source;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
    }

    // Sources 1 and 2 keep the game blocked.
    public boolean isBlocking() {
        return 1 == source || 2 == source;
    }
}
