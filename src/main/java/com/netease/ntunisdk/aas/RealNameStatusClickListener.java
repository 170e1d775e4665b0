/*
 * On confirm, maps the task's quitType to a status code through AasUtils.codeOf and reports a
 * check result with both flags false and that code under realname_status.
 */
package com.netease.ntunisdk.aas;

import android.view.View;

import java.util.HashMap;

public final class RealNameStatusClickListener implements View.OnClickListener {
    public final QuitCheckTask task;

    public RealNameStatusClickListener(QuitCheckTask task) {
        this.task = task;
    }

    @Override public final void onClick(View view) {
        QuitCheckTask current = task;

        CallbackWrapper callback = current.addiction.callback;
        String code = AasUtils.codeOf(current.quitType);

        HashMap data = new HashMap();
        data.put("realname_status", code);
        callback.onCheckResult(false, false, data);
    }
}
