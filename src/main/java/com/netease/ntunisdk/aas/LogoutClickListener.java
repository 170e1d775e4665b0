/*
 * Handles the confirm tap on the timeout alert: resets the anti-addiction countdown first, then
 * reports logout through the callback.
 */
package com.netease.ntunisdk.aas;

import android.view.View;

public final class LogoutClickListener implements View.OnClickListener {
    public final AasTimeoutTask task;

    public LogoutClickListener(AasTimeoutTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        AasTimeoutTask current = task;
        current.addiction.resetCountDown();
        current.addiction.callback.onLogout();
    }
}
