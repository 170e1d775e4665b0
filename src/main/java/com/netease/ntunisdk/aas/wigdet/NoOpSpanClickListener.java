/*
 * A span click listener whose three callbacks do nothing. The AasAlert passed in is not kept, so
 * tapping tags in the alert message has no effect.
 */
package com.netease.ntunisdk.aas.wigdet;

public final class NoOpSpanClickListener extends NtSdkTagParser.OnSpanClickListener {

    public NoOpSpanClickListener(AasAlert owner) {
        super();
    }

    @Override
    public void onRealnameClicked() { }

    @Override
    public void onUrsRealnameClicked(String str) { }

    @Override
    public void onFFRulesClicked(String str) { }
}
