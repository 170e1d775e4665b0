/*
 * Draws a spinning, pulsing open ring as a loading indicator. onCreateAnimators builds two endless
 * 750 ms animators whose listeners write scaleFloat and degrees and then call postInvalidate. draw
 * reads those two fields on each pass, so they are the only state the listeners and draw share.
 */
package com.netease.unisdk.ngvideoeditor.core.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class BallClipRotateIndicator extends Indicator {

    /**
     * Scale factor applied around the centre; it starts at 1, so the first draw is full size.
     */
    float scaleFloat = 1f;
    float degrees;

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        float width = getWidth() / 2;
        float height = getHeight() / 2;
        int padding = 12; //间隔
        // Moving the origin to the centre first makes the following scale and rotate pivot around
        // the centre, and the arc rectangle is given relative to it.
        canvas.translate(width, height);
        canvas.scale(scaleFloat, scaleFloat);
        canvas.rotate(degrees);
        RectF rectF = new RectF(-width + padding, -height + padding, width - padding, height - padding);
        // Starting at -45 degrees and sweeping 270 leaves a 90-degree gap, which is what makes the
        // rotation visible.
        canvas.drawArc(rectF, -45, 270, false, paint);
    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();

        // Over each 750 ms cycle the ring shrinks to 0.6, then 0.5, and returns to 1; a repeat
        // count of -1 repeats forever.
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.6f, 0.5f, 1);
        scaleAnim.setDuration(750);
        scaleAnim.setRepeatCount(-1);
        addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scaleFloat = (Float) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        // Same duration as the scale, so one shrink-and-grow cycle matches one full turn from 0 to
        // 360 degrees.
        ValueAnimator rotateAnim = ValueAnimator.ofFloat(0, 180, 360);
        rotateAnim.setDuration(750);
        rotateAnim.setRepeatCount(-1);
        addUpdateListener(rotateAnim, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees = (Float) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        animators.add(scaleAnim);
        animators.add(rotateAnim);
        return animators;
    }

}
