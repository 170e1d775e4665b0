/*
 * Shows the MeasureDialog on the game activity with the account, timeout, force flag and tag. The
 * holder and click listeners it passes all refer back to this task.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.MeasureDialog;

public final class CheckStartTask implements Runnable {
    public final AntiAddiction addiction;
    public final String accountId;
    public final long timeoutMillis;
    public final boolean forceFlag;
    public final String tag;

    public CheckStartTask(AntiAddiction addiction, String accountId, long timeoutMillis,
                           boolean forceFlag, String tag) {
        this.addiction = addiction;
        this.accountId = accountId;
        this.timeoutMillis = timeoutMillis;
        this.forceFlag = forceFlag;
        this.tag = tag;
    }

    @Override
    public void run() {
        // Locks on the AntiAddiction instance, so code that holds the same lock sees detailShown
        // and detailDialog set together.
        synchronized (addiction) {
            addiction.detailShown = true;
            addiction.detailDialog = MeasureDialog.show(addiction.gameActivity, accountId,
                timeoutMillis, new DialogHolder(this), forceFlag, tag,
                new RealNameClickListener(this), new RefillClickListener(this));
        }
    }
}
