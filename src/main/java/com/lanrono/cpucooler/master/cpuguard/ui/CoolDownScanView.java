/*
 * Draws a CPU chip outline with pins and a label, then sweeps a horizontal line with a fading glow
 * down it, all driven by one animator whose value runs from 0 to SWEEPS. The constructor sets up
 * the paints and the animator. Attaching starts the animator, each update stores its value in
 * sweep and redraws, and detaching mid-run strips the listeners and cancels. Because detaching
 * removes every listener, a caller must register through addAnimatorListener again for each attach
 * to hear the end.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lanrono.cpucooler.master.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The scan animation: a CPU chip that a glowing line sweeps over three times. It starts when the
 * view is attached; listeners added through addAnimatorListener hear its end SCAN_MS later.
 */
public class CoolDownScanView extends View {

    private static final long SCAN_MS = 4000;
    /**
     * Number of top-to-bottom passes within SCAN_MS, so each pass lasts SCAN_MS / SWEEPS, about
     * 1333 ms.
     */
    private static final int SWEEPS = 3;
    private static final int PINS = 4;

    private final Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF chip = new RectF();
    /**
     * Runs linearly from 0 to SWEEPS; the whole part counts finished passes and the fraction is
     * the line's position in the current pass.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, SWEEPS);
    private float sweep;

    public CoolDownScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        chipPaint.setColor(getResources().getColor(R.color.cpu_scan_chip));
        chipPaint.setStyle(Paint.Style.STROKE);
        chipPaint.setStrokeWidth(3 * density);
        chipPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(getResources().getColor(R.color.cpu_scan_chip));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        linePaint.setColor(getResources().getColor(R.color.cpu_scan_line));
        linePaint.setStrokeWidth(2 * density);

        animator.setDuration(SCAN_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stores the raw value; onDraw uses only its fraction, so 1.25 and 0.25 put the
                // line at the same height.
                sweep = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A second attach while the scan is still going does not restart it; after the cancel on
        // detach isStarted is false, so a later attach starts a fresh scan from the top.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Taken off the page before the end (the page closed): its listeners must not hear one.
        if (animator.isRunning()) {
            // cancel() also reports an end to its listeners, so they are removed before it, not
            // after.
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The chip side is 40% of the smaller dimension, centred; a 500x300 view gives a 120 px
        // chip from x 190 to 310 and y 90 to 210.
        float size = Math.min(getWidth(), getHeight()) * 0.4f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        chip.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        float corner = size / 10;
        canvas.drawRoundRect(chip, corner, corner, chipPaint);

        // Pins on each side.
        float pin = size / 8;
        for (int i = 0; i < PINS; i++) {
            // Pins split each side into PINS + 1 equal parts so none sits on a corner; on a 120 px
            // chip they are 24, 48, 72 and 96 px from the edge and 15 px long.
            float at = chip.left + size * (i + 1) / (PINS + 1);
            canvas.drawLine(at, chip.top, at, chip.top - pin, chipPaint);
            canvas.drawLine(at, chip.bottom, at, chip.bottom + pin, chipPaint);
            float atY = chip.top + size * (i + 1) / (PINS + 1);
            canvas.drawLine(chip.left, atY, chip.left - pin, atY, chipPaint);
            canvas.drawLine(chip.right, atY, chip.right + pin, atY, chipPaint);
        }
        textPaint.setTextSize(size / 4);
        // Moving the baseline by half of ascent plus descent centres the text vertically on cy
        // instead of resting it on cy.
        canvas.drawText("CPU", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);

        // The scan line and the glow it leaves behind.
        float y = chip.top + chip.height() * (sweep - (int) sweep);
        // The glow trails up to a third of the chip above the line but is clipped at the chip's
        // top, so early in a pass it is shorter.
        float glowTop = Math.max(chip.top, y - size / 3);
        // Skips the glow when the line is on the top edge, where the gradient would have no
        // height.
        if (y > glowTop) {
            int lineColor = linePaint.getColor();
            // Vertical gradient from the line colour fully transparent at glowTop to the same
            // colour at alpha 0x66 at the line; it is rebuilt each frame because both ends move.
            glowPaint.setShader(new LinearGradient(0, glowTop, 0, y,
                    lineColor & 0x00FFFFFF, (lineColor & 0x00FFFFFF) | 0x66000000, Shader.TileMode.CLAMP));
            canvas.drawRect(chip.left, glowTop, chip.right, y, glowPaint);
        }
        // The line reaches past the chip by one pin length on each side so it spans the pins too.
        canvas.drawLine(chip.left - pin, y, chip.right + pin, y, linePaint);
    }
}
