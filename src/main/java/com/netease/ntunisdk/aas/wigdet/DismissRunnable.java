/*
 * Closes the dialog by simulating a click on its confirm button, so that button's own click
 * handling runs. Any exception is logged with its stack trace.
 */
package com.netease.ntunisdk.aas.wigdet;

public final class DismissRunnable implements Runnable {

    public final MeasureDialog dialog;

    public DismissRunnable(MeasureDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            this.dialog.confirmButton.performClick();
        } catch (Exception e) {
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "dismiss failed"));
            AasLog.logger.logStackTrace(e);
        }
    }
}
