/*
 * Plays a scan animation loaded from resources on one view and, when it ends, fades a second view
 * in from fully transparent. createAlphaAnimation builds that fade, and startFadeSequence chains
 * the two animations while passing every scan callback on to an optional caller listener.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.R;

public class AnimationHelper {

    /**
     * Fill-after is set, so the view keeps the end alpha once the animation finishes instead of
     * snapping back; for example, 0.0 to 1.0 leaves it fully opaque.
     */
    public static Animation createAlphaAnimation(float fromAlpha, float toAlpha, long duration) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * 实现扫描效果：from 播放扫描动画，结束后 to 淡入
     * 
     * @param fadeInDuration 动画时长
     */
    public static void startFadeSequence(final View from, final View to, final long fadeInDuration,
            final AnimationListener animationListener) {
        Animation scanAnimation = AnimationUtils.loadAnimation(CoolerMasterApp.instance, R.anim.cpu_scan_view_anim);
        final Animation fadeIn = createAlphaAnimation(0.0f, 1.0f, fadeInDuration);

        from.startAnimation(scanAnimation);
        scanAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The caller's end callback runs before the fade-in starts, and the fade is
                // applied to the second view, not to the one that was scanned.
                if (animationListener != null) {
                    animationListener.onAnimationEnd(animation);
                }
                to.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationRepeat(animation);
                }
            }
        });
    }

}
