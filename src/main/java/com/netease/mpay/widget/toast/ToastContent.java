/*
 * Supplies a toast's view and margins; a zero margin centers that axis.
 */
package com.netease.mpay.widget.toast;

import android.view.View;

public interface ToastContent {

    View getContentView();

    int getTopMargin();

    int getLeftMargin();
}
