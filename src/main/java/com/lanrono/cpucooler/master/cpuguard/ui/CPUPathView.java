/*
 * Draws a CpuGuard.TempHistory as a line over a filled area, with time scaled across the width and
 * temperature across the height. setTempHistory only stores the history and redraws. setPathState
 * sets the colour state and starts an 800 ms animation that widens a clip from left to right. The
 * dot and label on the newest point appear only once that clip is complete. release cancels the
 * animation and drops the history, after which nothing is drawn.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;
import com.lanrono.cpucooler.master.utils.TemperatureUtils;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;

/**
 * The temperature history curve of the scan result. Setting the state draws the curve in from
 * the left; the newest point is marked and labelled in the chosen unit, in a warning colour when
 * the state is ABNORMAL.
 */
public class CPUPathView extends View {

    public enum PathState {
        NORMAL, ABNORMAL
    }

    private static final long REVEAL_MS = 800;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final Path fill = new Path();
    private final float dotRadius;
    private CpuGuard.TempHistory history;
    private PathState state = PathState.NORMAL;
    private ValueAnimator reveal;
    /**
     * Starts at 1, so a history set before any setPathState draws at once in full, dot and label
     * included, in the NORMAL colour.
     */
    private float revealFraction = 1f;

    public CPUPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.cpu_path_line_width));
        linePaint.setColor(getResources().getColor(R.color.cpu_path_line));
        fillPaint.setColor(getResources().getColor(R.color.cpu_path_fill));
        markPaint.setTextSize(getResources().getDimension(R.dimen.cpu_path_text_size));
        markPaint.setTextAlign(Paint.Align.RIGHT);
        dotRadius = getResources().getDimension(R.dimen.cpu_path_dot_radius);
    }

    public void setTempHistory(CpuGuard.TempHistory history) {
        this.history = history;
        invalidate();
    }

    public void setPathState(PathState state) {
        this.state = state;
        // A running reveal is stopped first so two animators never write revealFraction at once;
        // every call restarts from an empty curve.
        cancelReveal();
        reveal = ValueAnimator.ofFloat(0f, 1f);
        reveal.setDuration(REVEAL_MS);
        reveal.setInterpolator(new DecelerateInterpolator());
        reveal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                revealFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        reveal.start();
    }

    /**
     * Stops drawing and lets go of the history; the page is closing.
     */
    public void release() {
        cancelReveal();
        history = null;
    }

    private void cancelReveal() {
        if (reveal != null) {
            reveal.cancel();
            reveal = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A line needs two points; with fewer, nothing is drawn, the same as after release.
        if (history == null || history.temps.size() < 2) {
            return;
        }
        List<Long> times = history.times;
        List<Double> temps = history.temps;
        long firstTime = times.get(0);
        // At least 1 ms, so equal first and last times don't divide by zero; all points then sit
        // at the left edge.
        long span = Math.max(1, times.get(times.size() - 1) - firstTime);
        double min = temps.get(0);
        double max = min;
        for (double t : temps) {
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        // Two degrees of room above and below, so a flat history draws as a line mid-way.
        min -= 2;
        max += 2;

        float left = getPaddingLeft() + dotRadius;
        float right = getWidth() - getPaddingRight() - dotRadius;
        // Leaves room above the plot for the label text and the dot, so the newest point's label
        // stays inside the view.
        float top = getPaddingTop() + markPaint.getTextSize() + 2 * dotRadius;
        float bottom = getHeight() - getPaddingBottom();
        float width = right - left;
        float height = bottom - top;

        line.reset();
        fill.reset();
        float x = left;
        float y = bottom;
        for (int i = 0; i < temps.size(); i++) {
            // Example: times 0, 60000 and 120000 ms with temps 40, 42 and 41 give min 38 and max
            // 44. On a plot 300 px wide and 120 px high with bottom 200, the middle point lands at
            // x = left + 150 and y = 200 - 120 × 4 / 6 = 120.
            x = left + width * (times.get(i) - firstTime) / span;
            y = (float) (bottom - height * (temps.get(i) - min) / (max - min));
            if (i == 0) {
                line.moveTo(x, y);
                // The fill starts on the bottom edge below the first point, rises to it, follows
                // the line and drops back down, so when closed it is the area under the curve.
                fill.moveTo(x, bottom);
            } else {
                line.lineTo(x, y);
            }
            fill.lineTo(x, y);
        }
        // x and y now hold the newest point, which is reused below for the dot and label.
        fill.lineTo(x, bottom);
        fill.close();

        canvas.save();
        // The reveal is done by clipping, not by shortening the paths; the extra dotRadius lets
        // the stroke at the right edge show in full.
        canvas.clipRect(0, 0, left + width * revealFraction + dotRadius, getHeight());
        canvas.drawPath(fill, fillPaint);
        canvas.drawPath(line, linePaint);
        canvas.restore();

        // Drawn outside the clip and only after the reveal ends. The colour is looked up on every
        // draw, so a later setPathState changes it.
        if (revealFraction >= 1f) {
            markPaint.setColor(getResources().getColor(state == PathState.ABNORMAL
                    ? R.color.cpu_path_abnormal : R.color.cpu_path_line));
            canvas.drawCircle(x, y, dotRadius, markPaint);
            // Whole degrees, as the page's temperature (CpuGuard.getTempLevel) shows them.
            int newest = temps.get(temps.size() - 1).intValue();
            // The two strings are joined with nothing between them and drawn right-aligned, ending
            // at the dot's x and two dot radii above it.
            String[] text = TemperatureUtils.formatTemperature(getContext(), newest * 10);
            canvas.drawText(text[0] + text[1], x, y - 2 * dotRadius, markPaint);
        }
    }
}
