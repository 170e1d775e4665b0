/*
 * Plain Dialog built with a theme resource chosen by the caller; it adds no behaviour of its own.
 */
package com.netease.mpay.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog in the module's own style.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
}
