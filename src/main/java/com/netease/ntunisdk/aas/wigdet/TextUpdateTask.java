/*
 * UI-thread step posted by CountdownTask that writes the dialog's current left-time text into the
 * countdown's TextView.
 */
package com.netease.ntunisdk.aas.wigdet;

public final class TextUpdateTask implements Runnable {

    public final CountdownTask countdown;

    public TextUpdateTask(CountdownTask countdown) {
        this.countdown = countdown;
    }

    @Override
    public final void run() {
        String text = this.countdown.dialog.getLeftTimeText();
        this.countdown.textView.setText(text);
    }
}
