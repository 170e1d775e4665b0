/*
 * Draws a horizontal bar filled with a diagonal two-colour gradient, with its right edge set by
 * the pixel width passed to setProgress. The paint and the bar rectangle are built lazily in the
 * first onDraw, once the view has a real size. Later draws only move the rectangle's right edge.
 */
package com.netease.unisdk.ngvideoeditor.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;

/**
 * 自定义ProgressBar.
 */
public class ProgressBar extends LinearLayout {
    private Paint mPaint;
    private Rect mProgressRect;
    /**
     * The right edge of the filled area, in pixels from the left of the view, not a fraction of
     * the width.
     */
    private int mProgressWidth;

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(int progressWidth) {
        mProgressWidth = progressWidth;
        // Requests a redraw so that onDraw picks up the new width.
        invalidate();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // The gradient runs from the top-left corner to the bottom-right corner, using the size at
        // the first draw, and CLAMP repeats the end colours past those corners.
        Shader linearGradient = new LinearGradient(0, 0, getWidth(), getHeight(), 0xffff0000, 0xffffff00, Shader.TileMode.CLAMP);
        mPaint.setShader(linearGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            initPaint();
        }
        // Built once, with its top and bottom inset by the padding dimension so the fill sits
        // inside the background.
        if (mProgressRect == null) {
            int progressBarPadding =
                getContext().getResources().getDimensionPixelSize(R.dimen.ng_ve_progressbar_bg_padding);
            L.d("ng_ve_progressbar_bg_padding : " + progressBarPadding);
            mProgressRect = new Rect(0, progressBarPadding,
                mProgressWidth, getHeight() - progressBarPadding);
        }
        // Only the right edge changes per draw, so setProgress(120) fills pixels 0 to 120.
        mProgressRect.right = mProgressWidth;
        canvas.drawRect(mProgressRect, mPaint);
    }
}
