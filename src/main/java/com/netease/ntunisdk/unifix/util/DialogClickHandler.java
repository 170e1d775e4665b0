/*
 * Turns dialog button callbacks into one call to PreUpdateFallbackExecutor.handleDialogResult. The
 * call carries the activity reference, cancel flag, title, request code and message that were
 * captured at construction, plus the button outcome.
 */
package com.netease.ntunisdk.unifix.util;

import java.lang.ref.WeakReference;

public final class DialogClickHandler implements AlertDialog2.ClickCallback {

	public final WeakReference activityRef;
	public final boolean cancelable;
	public final String title;
	public final int requestCode;
	public final String message;

	public DialogClickHandler(WeakReference activityRef, boolean cancelable, String title, int requestCode, String message) {
		this.activityRef = activityRef;
		this.cancelable = cancelable;
		this.title = title;
		this.requestCode = requestCode;
		this.message = message;
	}

	@Override
	public void onToggle(boolean success, boolean cancel) {
		// The cancel argument is dropped, so only success decides the outcome passed on.
		onClick(success);
	}

	@Override
	public final void onClick(boolean ok) {
		PreUpdateFallbackExecutor.handleDialogResult(activityRef, cancelable, title, requestCode, message, ok);
	}
}
