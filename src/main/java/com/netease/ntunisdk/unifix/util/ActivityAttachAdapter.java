/*
 * Listens for an AlertDialog2 attaching to an Activity and points the owning TipDialogHelper's
 * context at that Activity, so later shows and getActivity use it.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

public final class ActivityAttachAdapter implements AlertDialog2.ActivityAttachListener {
    public final TipDialogHelper owner;

    public ActivityAttachAdapter(TipDialogHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onActivityAttached(Activity activity) {
        owner.context = activity;
    }
}
