/*
 * Captures the title, the message with its span-click listener, and two text-and-listener pairs,
 * so an Alerter dialog can be posted as a Runnable. The fields are read only when run executes, so
 * the dialog goes to whatever addiction.gameActivity holds at that moment.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

import com.netease.ntunisdk.aas.wigdet.Alerter;
import com.netease.ntunisdk.aas.wigdet.NtSdkTagParser;

public final class DialogTask implements Runnable {
    public final AntiAddiction addiction;
    public final String title;
    public final String message;
    public final String confirmText;
    public final DialogInterface.OnClickListener confirmListener;
    public final String extraText;
    public final DialogInterface.OnClickListener firstClickListener;
    public final NtSdkTagParser.OnSpanClickListener spanListener;

    /**
     * The argument order differs from the field order. str3 and the first listener fill extraText
     * and firstClickListener, and str4 and the second listener fill confirmText and
     * confirmListener; run passes them to showDialog in this same order.
     */
    public DialogTask(AntiAddiction antiAddiction, String str, String str2, NtSdkTagParser.OnSpanClickListener onSpanClickListener, String str3, DialogInterface.OnClickListener onClickListener, String str4, DialogInterface.OnClickListener onClickListener2) {
        this.addiction = antiAddiction;
        this.title = str;
        this.message = str2;
        this.spanListener = onSpanClickListener;
        this.extraText = str3;
        this.firstClickListener = onClickListener;
        this.confirmText = str4;
        this.confirmListener = onClickListener2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Alerter.showDialog(this.addiction.gameActivity, this.title, this.message, this.spanListener, this.extraText, this.firstClickListener, this.confirmText, this.confirmListener);
    }
}
