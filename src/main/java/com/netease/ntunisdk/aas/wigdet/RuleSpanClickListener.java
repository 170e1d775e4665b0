/*
 * Routes clicks on tagged spans in the dialog text to the dialog's callbacks. The URS real-name
 * span marks the dialog initialized and calls rulesCallback, the real-name span calls
 * loginCallback, and FF rules clicks are ignored.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.widget.TextView;

import com.netease.ntunisdk.aas.RefillClickListener;

public final class RuleSpanClickListener extends NtSdkTagParser.OnSpanClickListener {

    public final MeasureDialog dialog;

    public final TextView textView;

    public RuleSpanClickListener(MeasureDialog dialog, TextView textView) {
        this.dialog = dialog;
        this.textView = textView;
    }

    @Override
    public final void onUrsRealnameClicked(String content) {
        RefillClickListener listener = this.dialog.rulesCallback;
        // Set before the callback runs, so a later confirm click triggers onRefreshRealname.
        this.dialog.initialized = true;
        listener.onClick(this.textView);
    }

    @Override
    public final void onRealnameClicked() {
        this.dialog.loginCallback.onClick(this.textView);
    }

    @Override
    public final void onFFRulesClicked(String content) {}
}
