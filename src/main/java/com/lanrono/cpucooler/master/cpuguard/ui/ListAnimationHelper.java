/*
 * Builds one AnimatorSet that fades and slides every visible row of a ListView with staggered
 * start delays, and hands the set's end to the caller's listener.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Row animations of the scan page's app list.
 */
public class ListAnimationHelper {

    private static final long ROW_FADE_MS = 300;

    /**
     * Slides the shown rows out to the right while fading them, each one rowDelay ms after the row
     * above; the listener hears the end once the last row is gone (at once for an empty list).
     */
    public static void fadeList(Context context, ListView list, long rowDelay,
            Animator.AnimatorListener listener) {
        // Only the rows now laid out as children are animated, not every adapter item.
        List<Animator> rows = new ArrayList<Animator>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(row, "alpha", 1f, 0f);
            ObjectAnimator slide = ObjectAnimator.ofFloat(row, "translationX", 0f, list.getWidth());
            // Delays grow by rowDelay per row; with rowDelay 50 and four rows the last starts at
            // 150 ms and the set ends at 150 + ROW_FADE_MS = 450 ms.
            alpha.setStartDelay(i * rowDelay);
            slide.setStartDelay(i * rowDelay);
            rows.add(alpha);
            rows.add(slide);
        }
        if (rows.isEmpty()) {
            // An empty set would end without an animator to report; one empty step keeps the end.
            rows.add(ValueAnimator.ofFloat(0f, 1f));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(rows);
        // The set's duration overrides each child's, so every row, and the placeholder step, lasts
        // ROW_FADE_MS.
        set.setDuration(ROW_FADE_MS);
        set.addListener(listener);
        set.start();
    }
}
