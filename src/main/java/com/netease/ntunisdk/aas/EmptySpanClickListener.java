/*
 * Span click listener that does nothing for either real-name callback, for callers that need a
 * listener but no click handling.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.NtSdkTagParser;

public final class EmptySpanClickListener extends NtSdkTagParser.OnSpanClickListener {
    @Override
    public void onRealnameClicked() {
    }

    @Override
    public void onUrsRealnameClicked(String url) {
    }
}
