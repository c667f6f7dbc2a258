/*
 * Shows a full-screen overlay window above other apps after the user taps rate, plays a short hint
 * animation twice, then removes itself. show registers a home-key receiver, builds the views and
 * animators through setupAndPlay and adds the window. Each animation pass ends in a listener that
 * either rebuilds and replays it or fades the bottom tips and calls dismiss. dismiss detaches the
 * window, drops the views, unregisters the receiver and cancels the animators it holds. All state
 * lives in one lazily created instance reached through getInstance.
 */
package com.lanrono.cpucooler.master.card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.ui.AnimationListenerAdapter;
import com.lanrono.cpucooler.master.utils.PackageUtils;
import com.lanrono.cpucooler.master.utils.ScreenUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class RateRecommendOverlay {
    private static RateRecommendOverlay instance;
    private FrameLayout animContent;
    private View circleView;
    private View contentView;
    private ObjectAnimator contentScaleXAnim;
    private ObjectAnimator contentScaleYAnim;
    private ObjectAnimator circleScaleXAnim;
    private ObjectAnimator circleScaleYAnim;
    private ObjectAnimator circleFadeAnim;
    private ValueAnimator progressAnim;
    /**
     * Counts finished passes of the animation: 0 during the first pass and 1 during the replay;
     * reaching 2 ends the show.
     */
    private int loopCount;
    private View rectView;
    private View tipsView;
    /**
     * How far animContent slides up during progressAnim, as 330 dp converted to pixels, e.g. 990
     * px at a density of 3.
     */
    private int slideDistance;
    private View triggerView;
    private ObjectAnimator tipsFadeAnim;
    private AnimatorSet contentAnimSet;
    private AnimatorSet mainAnimSet;
    /**
     * Dismisses the overlay when the system closes dialogs with the reason "homekey"; any other
     * reason is ignored.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = i.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    RateRecommendOverlay.this.dismiss();
                }
            }
        }
    };
    private View windowView;
    private boolean isShowing = false;

    private Context appContext;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater;

    private RateRecommendOverlay() {
        appContext = CoolerMasterApp.instance;
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // A system alert window draws above other apps. With NOT_FOCUSABLE and NOT_TOUCHABLE it
        // takes no key or touch input, so the app underneath stays usable while the overlay plays.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // RGBA_8888 keeps per-pixel alpha, so the fading views blend over whatever is behind the
        // window.
        layoutParams.format = PixelFormat.RGBA_8888;

        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        slideDistance = ScreenUtils.dpToPx(appContext, 330);
    }

    /**
     * Double-checked locking, so concurrent first calls still construct the overlay once.
     */
    public static RateRecommendOverlay getInstance() {
        if (instance == null) {
            synchronized (RateRecommendOverlay.class) {
                if (instance == null) {
                    instance = new RateRecommendOverlay();
                }
            }
        }
        return instance;
    }

    /**
     * setupAndPlay must run before addView because it is what inflates windowView. The isShowing
     * check keeps a second call from restarting animations or adding the window twice.
     */
    public void show() {
        // Only shown below Android 6.0 and when Google Play is installed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || !PackageUtils.isInstalled("com.android.vending")) {
            return;
        }

        appContext.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        if (!isShowing) {
            // Resetting loopCount makes this pass the first one, which includes the tips fade-in.
            loopCount = 0;
            isShowing = true;
            setupAndPlay();
            windowManager.addView(windowView, layoutParams);
        }
    }

    /**
     * The window is removed only when it is showing and attached. The animator teardown below runs
     * on every call.
     */
    public void dismiss() {
        if (windowView != null && isShowing) {
            if (windowView.getParent() != null) {
                windowManager.removeView(windowView);
                isShowing = false;
                animContent.removeAllViews();
                windowView = null;
                contentView = null;
                if (homeKeyReceiver != null) {
                    // Kept after unregistering, so the next show registers it again.
                    CoolerMasterApp.instance.unregisterReceiver(homeKeyReceiver);
                }
            }

        }
        // Listeners are removed before cancel because cancelling ends an animator and fires its
        // end callback. On contentAnimSet that callback would call setupAndPlay and start the
        // overlay again.
        if (mainAnimSet != null) {
            mainAnimSet.removeAllListeners();
            mainAnimSet.cancel();
            mainAnimSet = null;
        }
        if (contentAnimSet != null) {
            contentAnimSet.removeAllListeners();
            contentAnimSet.cancel();
            contentAnimSet = null;
        }
        if (tipsFadeAnim != null) {
            tipsFadeAnim.removeAllListeners();
            tipsFadeAnim.cancel();
            tipsFadeAnim = null;
        }
        if (contentScaleXAnim != null) {
            contentScaleXAnim.removeAllListeners();
            contentScaleXAnim.cancel();
            contentScaleXAnim = null;
        }
        if (contentScaleYAnim != null) {
            contentScaleYAnim.removeAllListeners();
            contentScaleYAnim.cancel();
            contentScaleYAnim = null;
        }
        if (circleScaleXAnim != null) {
            circleScaleXAnim.removeAllListeners();
            circleScaleXAnim.cancel();
            circleScaleXAnim = null;
        }
        if (circleScaleYAnim != null) {
            circleScaleYAnim.removeAllListeners();
            circleScaleYAnim.cancel();
            circleScaleYAnim = null;
        }
        if (circleFadeAnim != null) {
            circleFadeAnim.cancel();
            circleFadeAnim = null;
        }
        if (progressAnim != null) {
            progressAnim.cancel();
            progressAnim = null;
        }
        // Stops the tips fade-out if dismiss was reached another way, such as the home key.
        if (tipsView != null) {
            tipsView.clearAnimation();
        }
    }

    /**
     * Looks up the views inside windowView and puts the freshly inflated contentView into
     * animContent, after clearing what the previous pass left there. The fields are re-read on
     * every pass.
     */
    private void bindViews() {
        if (windowView == null) {
            inflateViews();
        }
        animContent = (FrameLayout) windowView.findViewById(R.id.rate_recommend_anim_content);
        animContent.removeAllViews();
        animContent.addView(contentView);

        triggerView = windowView.findViewById(R.id.rate_recommend_triggle);
        circleView = windowView.findViewById(R.id.rate_recommend_circle);
        rectView = windowView.findViewById(R.id.rate_recommend_rect);
        tipsView = windowView.findViewById(R.id.bottom_tips);
    }

    /**
     * Builds a fresh set of animators on each pass and starts them as one AnimatorSet. On the
     * first pass tipsFadeAnim shows the tips, then mainAnimSet shrinks animContent from 1.0 to
     * 0.8, then the circle scales from 0 to 1, then it fades out while triggerView lifts 5 dp,
     * then progressAnim slides the content up. Returns without building anything when the views
     * are not bound.
     */
    private void buildAnimations() {
        if (windowView == null || animContent == null) {
            return;
        }
        contentAnimSet = new AnimatorSet();

        // animContent becomes visible only when this 300 ms fade of the tips ends, so the content
        // appears after the tips.
        tipsFadeAnim = ObjectAnimator.ofFloat(tipsView, "alpha", 0F, 1.0F);
        tipsFadeAnim.setDuration(300L);
        tipsFadeAnim.addListener(new AnimatorListenerAdapter() {

            public void onAnimationEnd(Animator animator) {
                animContent.setVisibility(View.VISIBLE);
            }
        });

        mainAnimSet = new AnimatorSet();

        contentScaleXAnim = ObjectAnimator.ofFloat(animContent, "scaleX", 1.0F, 0.8F);
        contentScaleYAnim = ObjectAnimator.ofFloat(animContent, "scaleY", 1.0F, 0.8F);

        // Each setDuration call on the set replaces the previous value. The set keeps the last
        // one, 150 ms, and applies it to both scale animators when it starts.
        mainAnimSet.setDuration(300L);
        mainAnimSet.playTogether(contentScaleXAnim, contentScaleYAnim);
        mainAnimSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                circleView.setVisibility(View.VISIBLE);
            }
        });
        circleScaleXAnim = ObjectAnimator.ofFloat(circleView, "scaleX", 0F, 1.0F);
        circleScaleYAnim = ObjectAnimator.ofFloat(circleView, "scaleY", 0F, 1.0F);
        mainAnimSet.setDuration(300L);
        circleFadeAnim = ObjectAnimator.ofFloat(circleView, "alpha", 1.0F, 0F);
        circleFadeAnim.setDuration(200L);
        ObjectAnimator triggerAnim =
                ObjectAnimator.ofFloat(triggerView, "translationY", 0F, ScreenUtils.dpToPx(appContext, -5));
        mainAnimSet.setDuration(150L);
        circleFadeAnim.addListener(new AnimatorListenerAdapter() {

            public void onAnimationEnd(Animator animator) {
                rectView.setVisibility(View.VISIBLE);
            }
        });
        // One value f drives alpha and slide together. At f = 0.5, animContent is half opaque and
        // raised by half of slideDistance, e.g. 495 of 990 px. The decelerate curve makes the rise
        // fast at first and slow at the end.
        progressAnim = ValueAnimator.ofFloat(0F, 1.0F);
        progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float f = ((Float) valueAnimator.getAnimatedValue()).floatValue();

                ViewHelper.setAlpha(animContent, f);

                ViewHelper.setTranslationY(animContent, f * -slideDistance);
            }

        });
        progressAnim.setDuration(650L);
        progressAnim.setInterpolator(new DecelerateInterpolator());

        // On the replay tipsFadeAnim is left out, so animContent is made visible directly. The set
        // still begins with mainAnimSet because of the rule that follows.
        if (loopCount == 0) {
            // 第一次播放
            contentAnimSet.play(mainAnimSet).after(tipsFadeAnim);
        }
        else {
            animContent.setVisibility(View.VISIBLE);
            contentAnimSet.play(circleScaleXAnim);
        }
        // These rules chain each stage after the one before it. play on an animator already in the
        // set reuses its node, so circleScaleXAnim is not added twice.
        contentAnimSet.play(circleScaleXAnim).with(circleScaleYAnim).after(mainAnimSet);

        contentAnimSet.play(circleFadeAnim).with(triggerAnim).after(circleScaleXAnim);
        contentAnimSet.play(progressAnim).after(circleFadeAnim);

        // The end listener is attached after start and still fires, because the set ends on later
        // animation frames.
        contentAnimSet.start();
        contentAnimSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the first pass loopCount is 1: position and alpha are reset and everything
                // is rebuilt for the replay. After the second pass it is 2: it goes back to 0,
                // tipsView fades out, and dismiss runs when that fade ends.
                loopCount += 1;
                if (loopCount <= 1) {
                    ViewHelper.setTranslationY(animContent, 0F);
                    ViewHelper.setAlpha(animContent, 1.0F);
                    setupAndPlay();
                } else {
                    loopCount = 0;
                    Animation fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
                    fadeOut.setAnimationListener(new AnimationListenerAdapter() {
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }
                    });
                    tipsView.startAnimation(fadeOut);
                }
            }
        });
    }

    /**
     * windowView is kept across the passes of one show, but contentView is inflated fresh each
     * time. Each pass therefore animates a copy whose scale and visibility start from the layout's
     * values.
     */
    private void inflateViews() {
        if (windowView == null) {
            log("new init Layout");
            windowView = inflater.inflate(R.layout.rate_recommend_window_layout, null);
        }
        contentView = inflater.inflate(R.layout.rate_recommend_content_layout, null);
    }

    /**
     * Order matters: views must exist before they are bound, and be bound before buildAnimations
     * checks windowView and animContent.
     */
    private void setupAndPlay() {
        inflateViews();
        bindViews();
        buildAnimations();
    }

    private void log(String msg) {
    }
}
