/*
 * Base for animated loading drawables: draw(Canvas) moves the canvas to the bounds' top left
 * corner and hands a shared white anti-aliased paint to the subclass's frame drawing. start builds
 * the subclass's animators on first use and runs them. Update listeners added through
 * addUpdateListener can call postInvalidate so the hosting view redraws. stop and isRunning work
 * on the same animator list.
 */
package com.netease.unisdk.ngvideoeditor.core.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A loading animation drawn as a Drawable: a subclass draws one frame into its bounds and makes
 * the animators that move it; start and stop run those animators.
 */
public abstract class Indicator extends Drawable implements Animatable {

    /**
     * One paint serves every frame, so setAlpha and setColorFilter change all later draws.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<ValueAnimator> mAnimators;

    public Indicator() {
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Draws one frame, with the origin at the top left of the bounds.
     */
    public abstract void draw(Canvas canvas, Paint paint);

    public abstract ArrayList<ValueAnimator> onCreateAnimators();

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Saving and then restoring to the count undoes the translation, so the caller's canvas is
        // left as it was.
        int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        draw(canvas, mPaint);
        canvas.restoreToCount(count);
    }

    public int getWidth() {
        return getBounds().width();
    }

    public int getHeight() {
        return getBounds().height();
    }

    public void addUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener listener) {
        animator.addUpdateListener(listener);
    }

    /**
     * Asks the view that shows this indicator to draw it again.
     */
    public void postInvalidate() {
        invalidateSelf();
    }

    @Override
    public void start() {
        // Animators are made once and kept; every later start reuses the same list.
        if (mAnimators == null) {
            mAnimators = onCreateAnimators();
        }
        for (ValueAnimator animator : mAnimators) {
            // Skipping animators that have already started avoids restarting one mid-cycle.
            if (!animator.isStarted()) {
                animator.start();
            }
        }
        // Requests the first frame at once rather than waiting for an animator update.
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (mAnimators != null) {
            for (ValueAnimator animator : mAnimators) {
                // end jumps each animator to its final value instead of leaving it part way.
                animator.end();
            }
        }
    }

    @Override
    public boolean isRunning() {
        if (mAnimators != null) {
            for (ValueAnimator animator : mAnimators) {
                if (animator.isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
