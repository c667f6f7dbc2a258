/*
 * Draws a white ring that fills clockwise from the top and a six-armed snowflake that turns two
 * full circles, both driven by one progress value from 0 to 1. startCooling replaces any earlier
 * animator, feeds its updates into progress and its start and end to the caller's listener, and
 * runs it for COOLING_MS. stopCooling drops the animator silently and hides the view. At most one
 * animator is live at a time, held in animator.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The finish page's cooling animation: a snowflake turns while a ring around it fills up. The
 * listener hears when it starts and when the ring is full.
 */
public class CoolDownView extends View {

    public interface CoolDownListener {
        void onStart();

        void onEnd();
    }

    private static final long COOLING_MS = 2500L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private ValueAnimator animator;
    private float progress;

    public CoolDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    /**
     * Calling again restarts from zero, and cancel() silences the previous run so its listener
     * gets no end; the listener is called unchecked, so it must not be null.
     */
    public void startCooling(final CoolDownListener listener) {
        cancel();
        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(COOLING_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEnd();
            }
        });
        animator.start();
    }

    /**
     * Ends the cooling without telling the listener (the page has moved on) and hides the view.
     */
    public void stopCooling() {
        cancel();
        setVisibility(GONE);
    }

    /**
     * Listeners go before cancel so a cancelled run never reaches the caller's onEnd; nulling the
     * field makes repeated calls do nothing.
     */
    private void cancel() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke is 1/30 of the width and the radius is pulled in by one stroke so the line stays
        // inside the view; a 300x300 view gives a 10 px stroke and a 140 px radius.
        float stroke = getWidth() / 30F;
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        float radius = Math.min(cx, cy) - stroke;
        paint.setStrokeWidth(stroke);
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // A faint full circle is the track; the full-alpha arc over it covers 360 * progress
        // degrees from 12 o'clock, 90 degrees at progress 0.25.
        paint.setAlpha(70);
        canvas.drawOval(ring, paint);
        paint.setAlpha(255);
        canvas.drawArc(ring, -90F, 360F * progress, false, paint);

        // Six arms, each with a pair of short branches, turning twice over the cooling.
        float arm = radius * 0.55F;
        canvas.save();
        // Turns 720 * progress degrees, two turns over the run; save and restore keep this and the
        // per-arm rotations off later drawing.
        canvas.rotate(720F * progress, cx, cy);
        for (int i = 0; i < 6; i++) {
            canvas.drawLine(cx, cy, cx, cy - arm, paint);
            // Each branch starts 60% along the arm and reaches out to 85%, a quarter of the arm to
            // the side.
            canvas.drawLine(cx, cy - arm * 0.6F, cx - arm * 0.25F, cy - arm * 0.85F, paint);
            canvas.drawLine(cx, cy - arm * 0.6F, cx + arm * 0.25F, cy - arm * 0.85F, paint);
            // Six steps of 60 degrees bring the last arm back to the first.
            canvas.rotate(60F, cx, cy);
        }
        canvas.restore();
    }
}
