/*
 * Draws MAX equal rectangles across the padded width with a fixed gap between them, filling the
 * first progress of them. setProgress clamps the grade and asks for a redraw, and onDraw picks red
 * for 4 and up and blue below that.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrono.cpucooler.master.R;

/**
 * Shows an app's grade (1 to 5) as five segments; grades of 4 and above fill in red, like the
 * grade number beside it.
 */
public class CpuGuardProgressBar extends View {

    private static final int MAX = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private int progress;

    public CpuGuardProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = getResources().getDimension(R.dimen.cpu_guard_progress_bar_item_margin);
    }

    public void setProgress(int grade) {
        // Out-of-range grades are clamped, so 7 fills all five and a negative grade fills none.
        progress = Math.max(0, Math.min(MAX, grade));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Segments share the padded width left after the four gaps; 200 px with 10 px gaps gives
        // (200 - 40) / 5 = 32 px each.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (MAX - 1)) / MAX;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        int filled = getResources().getColor(progress >= 4
                ? R.color.cpu_guard_progress_bar_red : R.color.cpu_guard_progress_bar_blue);
        int track = getResources().getColor(R.color.cpu_guard_progress_bar_track);
        for (int i = 0; i < MAX; i++) {
            float left = getPaddingLeft() + i * (width + gap);
            paint.setColor(i < progress ? filled : track);
            canvas.drawRect(left, top, left + width, bottom, paint);
        }
    }
}
