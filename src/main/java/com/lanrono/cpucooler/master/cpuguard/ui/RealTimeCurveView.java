/*
 * Keeps the newest MAX_POINTS temperatures copied from CpuGuard in temps and draws them as a line
 * with a filled area under it, over a four-line grid. A self-reposting Runnable runs on the view's
 * message queue every POLL_INTERVAL from attach until detach; each run reloads the copy and
 * reports the latest temperature, but only while the view is shown. polling mirrors whether that
 * loop is active, so resetCurve reschedules it only then. Every reload replaces temps wholesale
 * and invalidates.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;

import java.util.ArrayList;
import java.util.List;

/**
 * Curve of the recent CPU temperatures kept by CpuGuard. While it is attached and shown it reloads
 * them every 2 seconds and passes the latest temperature to its listener.
 */
public class RealTimeCurveView extends View {

    public interface CpuStatusChangeListener {
        void onCpuTemperatureChanged(double temperature);
    }

    private static final long POLL_INTERVAL = 2000;

    private static final int MAX_POINTS = 30;

    /**
     * Taken once when the view is built; every reload reads its history from this instance.
     */
    private final CpuGuard cpuGuard = CpuGuard.getInstance();

    private final List<Double> temps = new ArrayList<Double>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint gridPaint = new Paint();

    private final Path path = new Path();

    private CpuStatusChangeListener listener;

    /**
     * True between attach and detach, so resetCurve never posts the task for a detached view.
     */
    private boolean polling;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // A hidden view skips the reload and the callback but keeps the loop going, so updates
            // resume as soon as it is shown again.
            if (isShown()) {
                loadHistory();
                if (listener != null)
                    listener.onCpuTemperatureChanged(cpuGuard.getLatestTemp());
            }
            // Reposts itself every time; only removeCallbacks on detach or in resetCurve stops or
            // restarts the cycle.
            postDelayed(this, POLL_INTERVAL);
        }
    };

    public RealTimeCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(getResources().getColor(R.color.home_accent));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.home_curve_fill));
        gridPaint.setColor(getResources().getColor(R.color.home_grid));
        gridPaint.setStrokeWidth(density);
        // Fills the curve at once so it is not empty until the first poll 2 seconds later.
        loadHistory();
    }

    public void setCpuStatusChangeListener(CpuStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the curve afresh from the current history and restarts the polling period.
     */
    public void resetCurve() {
        temps.clear();
        loadHistory();
        if (polling) {
            // Removing before posting keeps two copies of the task from looping side by side.
            removeCallbacks(pollTask);
            postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    /**
     * Redraws the curve from the current history without telling the listener.
     */
    public void refreshCurve() {
        loadHistory();
    }

    private void loadHistory() {
        List<Double> history = cpuGuard.getTemperatures();
        temps.clear();
        // Keeps only the newest MAX_POINTS readings: with 45 in history, items 15 to 44 are
        // copied, and a history of 30 or fewer is copied whole.
        temps.addAll(history.subList(Math.max(0, history.size() - MAX_POINTS), history.size()));
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        polling = true;
        // Clears any leftover post so a single loop runs.
        removeCallbacks(pollTask);
        postDelayed(pollTask, POLL_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        polling = false;
        removeCallbacks(pollTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        // Inset by one stroke width so the line at the highest point is not clipped.
        float top = getPaddingTop() + linePaint.getStrokeWidth();
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - top;
        if (width <= 0 || height <= 0)
            return;
        // Four grid lines split the height into thirds, drawn even when there is no curve yet.
        for (int i = 0; i <= 3; i++) {
            float y = top + height * i / 3;
            canvas.drawLine(left, y, left + width, y, gridPaint);
        }
        // A line needs two points; fewer shows only the grid, and this also keeps stepX below from
        // dividing by zero.
        if (temps.size() < 2)
            return;

        // The range spans at least 6 degrees, so small changes don't look like jumps.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double t : temps) {
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        // The range is centred on the data and widened by 40%, never below 6 degrees; readings
        // from 40 to 50 give mid 45 and span 14, so low is 38 and 50 sits 2/14 of the height below
        // the top.
        double mid = (min + max) / 2, span = Math.max(6, (max - min) * 1.4);
        double low = mid - span / 2;

        path.reset();
        // Points are spread evenly across the full width, however many there are.
        float stepX = width / (temps.size() - 1);
        for (int i = 0; i < temps.size(); i++) {
            float x = left + i * stepX;
            float y = top + (float) ((1 - (temps.get(i) - low) / span) * height);
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
        // The stroke is drawn first; then the same path is extended to the bottom corners and
        // closed to fill the area under the curve.
        canvas.drawPath(path, linePaint);
        path.lineTo(left + width, top + height);
        path.lineTo(left, top + height);
        path.close();
        canvas.drawPath(path, fillPaint);
    }
}
