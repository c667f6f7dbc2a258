/*
 * Draws a white ring and a check mark scaled to the view's shorter side. Both are driven by one
 * progress value that playAnimation animates from 0 to 1 over 900 ms, redrawing on each frame.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The finish page's "perfect" animation when there was nothing to close: a ring closes, then a
 * check mark is drawn inside it.
 */
public class CPUPerfectView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final Path check = new Path();
    private final Path drawn = new Path();
    /**
     * Stays 0 until playAnimation runs, so nothing visible is drawn before then.
     */
    private float progress;

    public CPUPerfectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    /**
     * The listener hears the start and the end of the animation.
     */
    public void playAnimation(Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(900L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke scales with size: a 250 px view gets a 10 px stroke.
        float stroke = size / 25F;
        float left = (getWidth() - size) / 2F;
        float top = (getHeight() - size) / 2F;
        paint.setStrokeWidth(stroke);
        // The ring is inset by a full stroke, more than the half stroke that would spill over, so
        // it stays inside the square.
        ring.set(left + stroke, top + stroke, left + size - stroke, top + size - stroke);
        // The first half closes the ring, the second half draws the check mark.
        canvas.drawArc(ring, -90F, 360F * Math.min(1F, progress * 2), false, paint);
        if (progress > 0.5F) {
            check.reset();
            check.moveTo(left + size * 0.28F, top + size * 0.52F);
            check.lineTo(left + size * 0.44F, top + size * 0.68F);
            check.lineTo(left + size * 0.74F, top + size * 0.36F);
            // PathMeasure gives the check's total length and getSegment copies its first part: at
            // progress 0.75 half the mark is drawn, at 1 all of it. The path is rebuilt on every
            // frame.
            PathMeasure measure = new PathMeasure(check, false);
            drawn.reset();
            measure.getSegment(0, measure.getLength() * (progress - 0.5F) * 2, drawn, true);
            canvas.drawPath(drawn, paint);
        }
    }
}
