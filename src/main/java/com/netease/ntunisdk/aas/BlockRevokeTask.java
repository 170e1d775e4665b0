/*
 * Delayed check that lifts a block through AntiAddiction.onRealName, but only if the owner
 * AntiBlockQueue still holds the same block this task was created for.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class BlockRevokeTask implements Runnable {
    public final AntiBlockQueue owner;
    public final BlockState blockSource;

    public BlockRevokeTask(AntiBlockQueue owner, BlockState blockSource) {
        this.owner = owner;
        this.blockSource = blockSource;
    }

    @Override
    public final void run() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "resume AntiBlockQueue check current block source"));
        BlockState currentBlock = owner.currentBlock;
        // Blocks are matched by timestamp, so a task whose block was cleared or replaced does
        // nothing.
        if (currentBlock == null || currentBlock.timestamp != blockSource.timestamp) {
            return;
        }
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "resume AntiBlockQueue revoke block source"));
        AntiAddiction antiAddiction = AntiAddiction.getInstance();
        // Source 1 is passed as the visitor flag.
        boolean isVisitor = 1 == blockSource.source;
        antiAddiction.onRealName(isVisitor, blockSource.message, false);
    }
}
