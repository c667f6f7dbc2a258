/*
 * Draws a circular gauge from two values: progress, the clamped target set by setProgress, and
 * shownProgress, the value now drawn. setProgress replaces any running animator with one from
 * shownProgress to progress over ANIMATION_DURATION, each frame updating shownProgress and
 * redrawing. onDraw sizes the ring to fit above the description line, draws the track and the
 * filled arc, then writes the rounded percent in the centre and the description below. The
 * listener from setAnimatorListener joins only animations started after it is set.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.utils.FontManager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * A percent gauge: a ring filled to the value with the percent in its middle and a description
 * under it. setProgress animates from the shown value to the new one.
 */
public class NumProgressView extends View {

    private static final long ANIMATION_DURATION = 800;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF ringRect = new RectF();

    /**
     * The animated, fractional value actually drawn; it lags progress until the animation ends.
     */
    private float shownProgress;

    /**
     * The clamped target, which getProgress returns even while the gauge is still moving.
     */
    private int progress;

    private String description = "";

    private ValueAnimator animator;

    private Animator.AnimatorListener animatorListener;

    public NumProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Text sizes use scaledDensity so they follow the user's font size setting, while strokes
        // use density.
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(getResources().getColor(R.color.home_gauge_track));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.home_accent));
        numPaint.setColor(getResources().getColor(R.color.white));
        numPaint.setTextAlign(Paint.Align.CENTER);
        numPaint.setTextSize(24 * scaled);
        numPaint.setTypeface(FontManager.getInstance(context).getLightFont());
        descPaint.setColor(getResources().getColor(R.color.home_text_secondary));
        descPaint.setTextAlign(Paint.Align.CENTER);
        descPaint.setTextSize(13 * scaled);
    }

    public void setDescriptionText(int resId) {
        description = getResources().getString(resId);
        invalidate();
    }

    /**
     * Called when a setProgress animation ends.
     */
    public void setAnimatorListener(Animator.AnimatorListener listener) {
        animatorListener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Animates the gauge to percent (clamped to 0..100); an animation still running is dropped
     * without telling the listener.
     */
    public void setProgress(int percent) {
        // Clamped first, so getProgress reads the new target at once; 130 becomes 100.
        progress = Math.max(0, Math.min(100, percent));
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        // Starts from the value on screen, so interrupting a 0-to-80 run at 40 and setting 20
        // animates from 40 down to 20.
        animator = ValueAnimator.ofFloat(shownProgress, progress);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Added again to each new animator, since the previous one's listeners were removed.
        if (animatorListener != null)
            animator.addListener(animatorListener);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reserves 1.8 text sizes below the ring for the description.
        float descHeight = descPaint.getTextSize() * 1.8f;
        float stroke = trackPaint.getStrokeWidth();
        // Diameter is the smaller of the padded width and the height left above the description,
        // less one stroke so the stroke fits; 200x260 with no padding at density 2 (26 px text,
        // 46.8 px reserved, 12 px stroke) gives min(200, 213.2) - 12 = 188.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom() - descHeight) - stroke;
        // Nothing is drawn while the view is too small, as before layout when both sizes are 0.
        if (size <= 0)
            return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Half a stroke down so the arc's outer edge starts at the padding.
        float top = getPaddingTop() + stroke / 2;
        ringRect.set(cx - size / 2, top, cx + size / 2, top + size);
        canvas.drawArc(ringRect, 0, 360, false, trackPaint);
        // The arc starts at 12 o'clock and grows clockwise, 90 degrees for 25%.
        canvas.drawArc(ringRect, -90, 360 * shownProgress / 100, false, progressPaint);

        float textY = ringRect.centerY() - (numPaint.descent() + numPaint.ascent()) / 2;
        // The animated value is rounded, so the number counts along with the arc; 49.6 shows 50%.
        canvas.drawText(Math.round(shownProgress) + "%", cx, textY, numPaint);
        // The description baseline sits 1.4 text sizes below the ring's outer edge, inside the
        // reserved space.
        canvas.drawText(description, cx, ringRect.bottom + stroke / 2 + descPaint.getTextSize() * 1.4f, descPaint);
    }
}
