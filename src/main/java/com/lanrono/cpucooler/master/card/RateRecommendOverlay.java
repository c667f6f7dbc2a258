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

import com.a.a.m;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.ui.AnimationEndListener;
import com.lanrono.cpucooler.master.utils.PackageUtils;
import com.lanrono.cpucooler.master.utils.ScreenUtils;

/**
 * Full-screen overlay shown after the rate intent is opened from RateCard. There is one instance
 * per process. It plays its sequence twice and then dismisses itself, or dismisses early when the
 * Home key is pressed.
 */
public class RateRecommendOverlay {
    private static RateRecommendOverlay instance;
    private FrameLayout animContent;
    private View circleView;
    private View contentView;
    private com.a.a.i contentScaleXAnim;
    private com.a.a.i contentScaleYAnim;
    private com.a.a.i circleScaleXAnim;
    private com.a.a.i circleScaleYAnim;
    private com.a.a.i circleFadeAnim;
    private m progressAnim;
    private int loopCount;
    private View rectView;
    private View tipsView;
    private int slideDistance;
    private View triggerView;
    private com.a.a.i tipsFadeAnim;
    private com.a.a.c contentAnimSet;
    private com.a.a.c mainAnimSet;
    /**
     * Only ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" dismisses the overlay; the same
     * action with any other reason leaves it up.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            String reason = i.getAction();
            if (reason.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String str = i.getStringExtra("reason");
                if (TextUtils.equals(str, "homekey")) {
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

    /**
     * Built on the application context, so the window is not tied to any activity.
     */
    private RateRecommendOverlay() {
        appContext = CoolerMasterApp.instance;
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT keeps the window above other apps, including the market app just
        // launched; this window type needs the system-alert-window permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Not focusable and not touchable, so all input goes through to whatever is underneath and
        // the overlay cannot block the user.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.RGBA_8888;

        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // How far the content moves in the last step. For example, 330 dp is 990 px on a
        // 3.0-density screen.
        slideDistance = ScreenUtils.dpToPx(appContext, 330);
    }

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
     * The window is added only when not already showing. loopCount is reset so the first pass
     * includes the content shrink and tips fade-in.
     */
    public void show() {
        // Only shown below Android 6.0 and when Google Play is installed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || !PackageUtils.isInstalled("com.android.vending")) {
            return;
        }

        appContext.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        if (!isShowing) {
            loopCount = 0;
            isShowing = true;
            setupAndPlay();
            // setupAndPlay inflates windowView, so it must run before addView or a null view would
            // be added.
            windowManager.addView(windowView, layoutParams);
        }
    }

    /**
     * Window teardown runs only when the window is attached. Animation cleanup runs on every call,
     * even if nothing was showing.
     */
    public void dismiss() {
        if (windowView != null && isShowing) {
            if (windowView.getParent() != null) {
                windowManager.removeView(windowView);
                isShowing = false;
                animContent.removeAllViews();
                // Nulling both views makes the next show inflate a fresh layout.
                windowView = null;
                contentView = null;
                if (homeKeyReceiver != null) {
                    CoolerMasterApp.instance.unregisterReceiver(homeKeyReceiver);
                    // Nulled after unregistering so a second dismiss does not unregister it again.
                    homeKeyReceiver = null;
                }
            }

        }
        // Every animation field is released and nulled so the next setupAndPlay builds a new set
        // from scratch.
        if (mainAnimSet != null) {
            mainAnimSet.c();
            mainAnimSet.b();
            mainAnimSet = null;
        }
        if (contentAnimSet != null) {
            contentAnimSet.c();
            contentAnimSet.b();
            contentAnimSet = null;
        }
        if (tipsFadeAnim != null) {
            tipsFadeAnim.c();
            tipsFadeAnim.b();
            tipsFadeAnim = null;
        }
        if (contentScaleXAnim != null) {
            contentScaleXAnim.c();
            contentScaleXAnim.b();
            contentScaleXAnim = null;
        }
        if (contentScaleYAnim != null) {
            contentScaleYAnim.c();
            contentScaleYAnim.b();
            contentScaleYAnim = null;
        }
        if (circleScaleXAnim != null) {
            circleScaleXAnim.c();
            circleScaleXAnim.b();
            circleScaleXAnim = null;
        }
        if (circleScaleYAnim != null) {
            circleScaleYAnim.c();
            circleScaleYAnim.b();
            circleScaleYAnim = null;
        }
        if (circleFadeAnim != null) {
            circleFadeAnim.b();
            circleFadeAnim = null;
        }
        if (progressAnim != null) {
            progressAnim.b();
            progressAnim = null;
        }
        // tipsView may still be running the fade-out started after the second pass.
        if (tipsView != null) {
            tipsView.clearAnimation();
        }
    }

    /**
     * Puts a freshly inflated contentView into the container and removes the previous pass's copy,
     * so only one is ever attached.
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
     * Builds one pass of the sequence. Each step is chained to the one before it, so changing one
     * step's timing shifts every later step.
     */
    private void buildAnimations() {
        if (windowView == null || animContent == null) {
            return;
        }
        contentAnimSet = new com.a.a.c();

        tipsFadeAnim = com.a.a.i.a(tipsView, "alpha", 0F, 1.0F);
        tipsFadeAnim.b(300L);
        tipsFadeAnim.a(new com.a.a.b() {

            public void a(com.a.a.a_2 animator) {
                animContent.setVisibility(View.VISIBLE);
            }
        });

        mainAnimSet = new com.a.a.c();

        contentScaleXAnim = com.a.a.i.a(animContent, "scaleX", 1.0F, 0.8F);
        contentScaleYAnim = com.a.a.i.a(animContent, "scaleY", 1.0F, 0.8F);

        mainAnimSet.c(300L);
        mainAnimSet.a(contentScaleXAnim, contentScaleYAnim);
        mainAnimSet.a(new com.a.a.b() {
            public void a(com.a.a.a_2 animator) {
                circleView.setVisibility(View.VISIBLE);
            }
        });
        circleScaleXAnim = com.a.a.i.a(circleView, "scaleX", 0F, 1.0F);
        circleScaleYAnim = com.a.a.i.a(circleView, "scaleY", 0F, 1.0F);
        mainAnimSet.c(300L);
        circleFadeAnim = com.a.a.i.a(circleView, "alpha", 1.0F, 0F);
        circleFadeAnim.b(200L);
        com.a.a.i triggerAnim =
                com.a.a.i.a(triggerView, "translationY", 0F, ScreenUtils.dpToPx(appContext, -5));
        mainAnimSet.c(150L);
        circleFadeAnim.a(new com.a.a.b() {

            public void a(com.a.a.a_2 animator) {
                rectView.setVisibility(View.VISIBLE);
            }
        });
        progressAnim = m.b(0F, 1.0F);
        progressAnim.a(new m.b() {
            public void a(m valueAnimator) {
                float f = ((Float) valueAnimator.l()).floatValue();

                com.a.c.a_2.a(animContent, f);

                // Worked number: with slideDistance 990 px, f = 0.5 gives -495 and f = 1 gives
                // -990.
                com.a.c.a_2.h(animContent, f * (float) -slideDistance);
            }

        });
        progressAnim.c(650L);
        progressAnim.a(new DecelerateInterpolator());

        // On the first pass the content becomes visible through the tips step's listener. Later
        // passes have no tips step, so the content is made visible directly.
        if (loopCount == 0) {
            // 第一次播放
            contentAnimSet.a(mainAnimSet).b(tipsFadeAnim);
        }
        else {
            animContent.setVisibility(View.VISIBLE);
            contentAnimSet.a(circleScaleXAnim);
        }
        contentAnimSet.a(circleScaleXAnim).a(circleScaleYAnim).b(mainAnimSet);

        contentAnimSet.a(circleFadeAnim).a(triggerAnim).b(circleScaleXAnim);
        contentAnimSet.a(progressAnim).b(circleFadeAnim);

        contentAnimSet.a();
        contentAnimSet.a(new com.a.a.b() {

            @Override
            public void a(com.a.a.a_2 animator) {
                // loopCount counts finished passes. After pass 1 the content values are reset to 0
                // and 1 and everything is rebuilt and replayed. After pass 2 the tips fade out and
                // the overlay dismisses, so each show plays exactly twice.
                loopCount += 1;
                if (loopCount <= 1) {
                    com.a.c.a_2.h(animContent, 0F);
                    com.a.c.a_2.a(animContent, 1.0F);
                    setupAndPlay();
                } else {
                    // Reset so a later show starts again from the first pass.
                    loopCount = 0;
                    Animation fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
                    fadeOut.setAnimationListener(new AnimationEndListener() {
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
     * windowView is kept across passes, but contentView is inflated anew for every pass.
     */
    private void inflateViews() {
        if (windowView == null) {
            log("new init Layout");
            windowView = inflater.inflate(R.layout.rate_recommend_window_layout, null);
        }
        contentView = inflater.inflate(R.layout.rate_recommend_content_layout, null);
    }

    private void setupAndPlay() {
        inflateViews();
        bindViews();
        buildAnimations();
    }

    private void log(String msg) {
    }
}
