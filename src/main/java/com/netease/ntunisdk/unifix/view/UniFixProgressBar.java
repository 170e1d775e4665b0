/*
 * A ProgressBar in the platform's horizontal style that mirrors every setProgress call into an
 * optional percent label and an optional listener. Both are plain public fields, so setting them
 * late only affects changes that come after.
 */
package com.netease.ntunisdk.unifix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.ntunisdk.unifix.listener.UFProgressBarListener;

import java.util.Locale;

/**
 * The update screen's horizontal progress bar. Each change of its progress is shown as a percent in
 * the attached TextView and told to the listener.
 */
public class UniFixProgressBar extends ProgressBar {
    public UFProgressBarListener listener;
    public TextView textView;

    public UniFixProgressBar(Context context) {
        this(context, null);
    }

    public UniFixProgressBar(Context context, AttributeSet attrs) {
        // The third argument supplies the horizontal style attribute, so a bar built from code
        // draws as a bar rather than a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setOnProgressBarListener(UFProgressBarListener listener) {
        this.listener = listener;
    }

    /** The view that shows the percent; it is updated from the next change on. */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        int max = getMax();
        if (textView != null) {
            // The percent is rounded down: progress 37 of max 200 gives 3700 / 200 = 18, shown as
            // "18%". A max of 0 shows 0% instead of dividing by zero. getProgress is read back
            // because the superclass may have clamped the value.
            textView.setText(String.format(Locale.ROOT, "%d%%", max > 0 ? getProgress() * 100 / max : 0));
        }
        if (listener != null) {
            listener.onProgressChange(getProgress(), max);
        }
    }
}
