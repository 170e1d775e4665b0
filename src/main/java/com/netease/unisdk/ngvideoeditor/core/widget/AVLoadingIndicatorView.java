/*
 * A View that hosts an Indicator drawable and keeps its bounds inside the padding. It draws the
 * indicator on each frame and starts or stops its animators as the view is shown, hidden or
 * detached.
 */
package com.netease.unisdk.ngvideoeditor.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pickers' loading spinner: shows a BallClipRotateIndicator while visible.
 */
public class AVLoadingIndicatorView extends View {

    private final Indicator mIndicator = new BallClipRotateIndicator();

    public AVLoadingIndicatorView(Context context) {
        super(context);
        // Registering as callback lets the indicator's invalidateSelf redraw this view, so all
        // three constructors do it.
        mIndicator.setCallback(this);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicator.setCallback(this);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIndicator.setCallback(this);
    }

    public void show() {
        setVisibility(VISIBLE);
        mIndicator.start();
    }

    public void hide() {
        mIndicator.stop();
        setVisibility(GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds exclude padding: a 100x100 view with padding 10 on every side gives bounds 10,10
        // to 90,90.
        mIndicator.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mIndicator.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, View ignores invalidation requests from the indicator and the animation
        // stays frozen.
        return who == mIndicator || super.verifyDrawable(who);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the animators so they stop once the view leaves the window.
        mIndicator.stop();
        super.onDetachedFromWindow();
    }
}
