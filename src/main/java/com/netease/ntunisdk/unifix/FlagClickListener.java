package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * Adapts an AlertDialog2 click to UniFixBase.UiHandler.restartOrExitApp. It passes along the
 * handler and flag fixed at construction, together with the user's choice.
 */
public final class FlagClickListener implements AlertDialog2.ClickCallback {
    public final UniFixBase.UiHandler owner;
    public final boolean flag;

    public FlagClickListener(UniFixBase.UiHandler handler, boolean flag) {
        this.owner = handler;
        this.flag = flag;
    }

    @Override
    public void onToggle(boolean isChecked, boolean isPartial) {
        // The toggle's checked state is forwarded as the click choice, and isPartial is ignored.
        onClick(isChecked);
    }

    @Override // com.netease.ntunisdk.unifix.util.AlertDialog2.ClickCallback
    public final void onClick(boolean confirm) {
        UniFixBase.UiHandler.restartOrExitApp(this.owner, this.flag, confirm);
    }
}
