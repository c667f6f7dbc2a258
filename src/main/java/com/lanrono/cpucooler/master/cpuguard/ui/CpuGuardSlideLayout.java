/*
 * Hides itself and lowers it by a quarter of its height, then on resetSlide turns visible and
 * animates translationY back to zero with deceleration. Both calls cancel any running slide first,
 * so only one slide animator is live at a time.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * The scan page's result content. While the scan slide is shown (showSlide) the content is hidden
 * and lowered; resetSlide slides it back up into place.
 */
public class CpuGuardSlideLayout extends LinearLayout {

    private static final long SLIDE_MS = 300;

    private ObjectAnimator slide;

    public CpuGuardSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showSlide() {
        cancelSlide();
        setVisibility(INVISIBLE);
        ViewHelper.setTranslationY(this, slideDistance());
    }

    public void resetSlide() {
        cancelSlide();
        setVisibility(VISIBLE);
        // Starts from the lowered offset whether or not showSlide ran, so resetSlide alone still
        // plays the rise.
        slide = ObjectAnimator.ofFloat(this, "translationY", slideDistance(), 0f);
        slide.setDuration(SLIDE_MS);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.start();
    }

    private float slideDistance() {
        // Read from the current height, so before layout it is 0 and there is no slide; a 400 px
        // tall layout moves 100 px.
        return getHeight() / 4f;
    }

    private void cancelSlide() {
        if (slide != null) {
            slide.cancel();
            slide = null;
        }
    }
}
