/*
 * Shows the rate-the-app card, asks RateManager when it may appear, and plays a hint animation
 * over its hand, trigger, star and tips views. bindCard stores the position and the view holder
 * and puts one click handler on the card and on its button. That handler reports the exit, opens
 * the store through RateManager's intent, broadcasts "go_rate" locally and shows
 * RateRecommendOverlay. playHandAnimation works only after bindCard and records that it ran.
 */
package com.lanrono.cpucooler.master.card.items;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.RateRecommendOverlay;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.CardFactory;
import com.lanrono.cpucooler.master.card.ui.CardType;
import com.lanrono.cpucooler.master.card.ui.RateCardViewHolder;
import com.lanrono.cpucooler.master.cpuguard.ui.AnimationListenerAdapter;
import com.lanrono.cpucooler.master.utils.RateManager;
import com.lanrono.cpucooler.master.utils.ToastUtils;

import java.util.Locale;

public class RateCard extends BaseCard {

    private RateCardViewHolder rateView;
    /**
     * Read from the default locale on the first bind and kept afterwards, so a later language
     * change does not alter which hand animation is chosen.
     */
    private Locale locale;
    /**
     * Last bound position. It is 0 until bindCard runs, so canShow asks RateManager about position
     * 0 before the first bind.
     */
    private int position;
    private boolean handAnimationPlayed;

    public RateCard(PageKey page) {
        super(page);
    }

    @Override
    public CardType getType() {
        return CardType.RATE;
    }

    @Override
    public boolean canShow(PageKey page) {
        return RateManager.getInstance().shouldShowRate(page, RateManager.RateScene.Optimize, position);
    }

    @Override
    public void bindCard(final Activity activity, CardFactory factory, final CardAdapter adapter, final int position) {
        super.bindCard(activity, factory, adapter, position);
        this.position = position;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRateClick(position, activity);
            }
        };
        // factory must be a RateCardViewHolder. The title comes from the string resource the
        // holder names in titleRes.
        rateView = (RateCardViewHolder) factory;
        rateView.cardRoot.setOnClickListener(clickListener);
        rateView.rateButton.setOnClickListener(clickListener);
        String title = activity.getString(rateView.titleRes);
        rateView.titleView.setText(title);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getCardName() {
        return "rate";
    }

    /**
     * Does nothing until bindCard has run. bindCard sets locale before rateView, so locale is
     * non-null here. handAnimationPlayed becomes true when the hint starts.
     */
    public void playHandAnimation() {
        if (rateView != null) {
            handAnimationPlayed = true;
            // Arabic locales get their own hand animation resource; all other languages share one.
            final Animation handleAlpha = AnimationUtils.loadAnimation(appContext,
                    locale.getLanguage().startsWith("ar") ? R.anim.rate_hand_trans_alpha_anim_ar
                            : R.anim.rate_hand_trans_alpha_anim);
            final Animation shakeAnim = AnimationUtils.loadAnimation(appContext,
                    R.anim.optimize_trigger_handle_shake);
            final Animation starScale = AnimationUtils.loadAnimation(appContext,
                    R.anim.optimize_trigger_onestar_scale);
            final Animation starAlpha = AnimationUtils.loadAnimation(appContext,
                    R.anim.optimize_tirgger_out_alpha);
            final Animation triggerAlpha = AnimationUtils.loadAnimation(appContext,
                    R.anim.optimieze_trigger_handle_alpha_animation);
            final Animation translateAnim = AnimationUtils.loadAnimation(appContext,
                    R.anim.optimize_trigger_tips_translate);
            // The animations form a chain wired through end listeners, all registered before the
            // first one starts. triggerView fades with handleAlpha, then triggerView shakes while
            // handView scales. Next the one star appears and fades while hand, handle and trigger
            // fade out. Finally those three are hidden and tipsView slides in.
            triggerAlpha.setAnimationListener(new AnimationListenerAdapter() {
                public void onAnimationEnd(Animation animation) {
                    rateView.handView.setVisibility(View.INVISIBLE);
                    rateView.handleView.setVisibility(View.INVISIBLE);
                    rateView.triggerView.setVisibility(View.INVISIBLE);
                    rateView.tipsView.setVisibility(View.VISIBLE);
                    rateView.tipsView.startAnimation(translateAnim);
                }
            });

            starScale.setAnimationListener(new AnimationListenerAdapter() {
                public void onAnimationEnd(Animation animation) {
                    rateView.oneStarView.setVisibility(View.VISIBLE);
                    rateView.oneStarView.startAnimation(starAlpha);
                    rateView.handView.startAnimation(triggerAlpha);
                    rateView.handleView.startAnimation(triggerAlpha);
                    rateView.triggerView.startAnimation(triggerAlpha);
                }
            });
            handleAlpha.setAnimationListener(new AnimationListenerAdapter() {
                public void onAnimationEnd(Animation animation) {
                    rateView.triggerView.startAnimation(shakeAnim);
                    rateView.handView.startAnimation(starScale);
                }
            });
            // The chain starts only when the holder has a triggerView.
            if (rateView.triggerView != null) {
                rateView.triggerView.setVisibility(View.VISIBLE);
                rateView.triggerView.startAnimation(handleAlpha);
            }

        }
    }

    public boolean isHandAnimationPlayed() {
        return handAnimationPlayed;
    }

    /**
     * The exit is reported before the launch. If startActivity throws, e.g. when no app handles
     * the store intent, the broadcast and overlay are skipped and a toast says no market was
     * found.
     */
    private void onRateClick(final int position, final Activity activity) {
        getListener().onPageExit(page, position);
        try {
            activity.startActivity(RateManager.buildRateIntent(appContext));
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                    new Intent("go_rate"));
            RateRecommendOverlay.getInstance().show();
        } catch (Exception e) {
            ToastUtils.showToast(appContext, R.string.mark_dialog_market_not_found);
        }
    }
}
