/*
 * Adapts an AlertDialog2 click to UniFixBase.UiHandler.onInvalidConfigClick. It passes along the
 * handler and flag fixed at construction, together with the user's choice.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

public final class ConfirmClickListener implements AlertDialog2.ClickCallback {
    public final UniFixBase.UiHandler owner;
    public final boolean flag;

    public ConfirmClickListener(UniFixBase.UiHandler handler, boolean flag) {
        this.owner = handler;
        this.flag = flag;
    }

    @Override
    public void onToggle(boolean isChecked, boolean isPartial) {
        // The toggle's checked state is treated as the confirm choice, and isPartial is ignored.
        onClick(isChecked);
    }

    @Override // com.netease.ntunisdk.unifix.util.AlertDialog2.ClickCallback
    public final void onClick(boolean confirm) {
        UniFixBase.UiHandler.onInvalidConfigClick(this.owner, this.flag, confirm);
    }
}
