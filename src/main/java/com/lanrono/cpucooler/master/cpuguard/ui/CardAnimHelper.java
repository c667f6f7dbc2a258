/*
 * Static helpers built on the nineoldandroids animators. One slides and fades the result list in,
 * passing each step to the caller's listener. Two more bob a view up and down by 6 dp: one for a
 * slide tip that runs until cancelled, one for an arrow that stops by itself. Nothing is kept
 * between calls; the tip's AnimatorSet is returned so the caller can stop it.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanrono.cpucooler.master.utils.ScreenUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * Animations of the result list: its entrance and the slide hints below it.
 */
public final class CardAnimHelper {

    /**
     * Told once at the start, on every frame, and once at the end.
     */
    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationUpdate();

        void onAnimationEnd();
    }

    private CardAnimHelper() {
    }

    /**
     * The list rises from below its place and fades in; a null interpolator decelerates.
     */
    public static void animateListIn(final View list, Interpolator interpolator,
                                     final AnimationListener listener) {
        // Read once at call time: a list not yet laid out has height 0 and then only fades.
        final float distance = list.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(400L);
        animator.setInterpolator(interpolator != null ? interpolator : new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Example: an 800 px list at value 0.25 sits 600 px below its place at 25% alpha;
                // at 1 it is in place and opaque.
                ViewHelper.setTranslationY(list, (1 - value) * distance);
                ViewHelper.setAlpha(list, value);
                // The listener is called with no null check, so every caller must pass one.
                listener.onAnimationUpdate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    /**
     * The tip fades in, then bobs until the returned set is cancelled, which hides it.
     */
    public static AnimatorSet startTipAnimation(Context context, final View tip) {
        tip.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tip, "alpha", 0F, 1F);
        fadeIn.setDuration(300L);
        ObjectAnimator bob = bob(context, tip, ValueAnimator.INFINITE);
        AnimatorSet set = new AnimatorSet();
        // The fade finishes before the bobbing starts. Because the bob repeats forever, the set
        // never ends on its own.
        set.playSequentially(fadeIn, bob);
        set.addListener(new AnimatorListenerAdapter() {
            // Only a cancel hides the tip, because the set never reaches its end.
            @Override
            public void onAnimationCancel(Animator animation) {
                tip.setVisibility(View.GONE);
            }
        });
        set.start();
        return set;
    }

    /**
     * The arrow shows and bobs three times.
     */
    public static void startArrowAnimation(Context context, View arrow) {
        arrow.setVisibility(View.VISIBLE);
        // Five repeats in REVERSE mode make six half-swings, up and back three times; the arrow
        // stays visible afterwards.
        bob(context, arrow, 5).start();
    }

    private static ObjectAnimator bob(Context context, View view, int repeats) {
        // The negative offset moves the view up by 6 dp, converted to pixels for the device.
        ObjectAnimator bob = ObjectAnimator.ofFloat(view, "translationY", 0F,
                -ScreenUtils.dpToPx(context, 6));
        bob.setDuration(500L);
        bob.setRepeatCount(repeats);
        bob.setRepeatMode(ValueAnimator.REVERSE);
        return bob;
    }
}
