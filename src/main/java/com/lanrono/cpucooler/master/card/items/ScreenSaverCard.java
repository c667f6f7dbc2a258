/*
 * Offers to turn on the lock screen saver from a result card while it is off; on a tap it enables
 * the saver and slides the card out of the list. bindCard logs a Firebase show event on the first
 * bind and fills the view holder. The click handler reports the exit, logs a click event and shows
 * a success toast. When a width was read at construction, it then animates the card off to the
 * left before removing it from the adapter and enabling the lock screen.
 */
package com.lanrono.cpucooler.master.card.items;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.shockapi.lockscreen.LockScreenManager;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.CardFactory;
import com.lanrono.cpucooler.master.card.ui.CardType;
import com.lanrono.cpucooler.master.card.ui.ScreenSaverCardViewHolder;
import com.lanrono.cpucooler.master.utils.ScreenUtils;
import com.lanrono.cpucooler.master.utils.ToastUtils;

public class ScreenSaverCard extends BaseCard {

    /**
     * Width of the default display in pixels, read once when the card is created. It is only
     * compared with 0; the slide uses the width read at click time.
     */
    private int screenWidth;

    public ScreenSaverCard(PageKey page) {
        super(page);
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
    }

    @Override
    public CardType getType() {
        return CardType.LEFTBIGICON;
    }

    @Override
    public boolean canShow(PageKey page) {
        // The card is offered only while LockScreenManager reports the lock screen disabled.
        return !LockScreenManager.getInstance(appContext).isEnabled();
    }

    @Override
    public void bindCard(final Activity activity, CardFactory factory, final CardAdapter adapter, final int position) {
        // firstShow is read before super.bindCard clears it, so the show event is logged once per
        // reset, together with the enter event.
        if (firstShow) {
            FirebaseAnalytics.getInstance(appContext).logEvent("card_scrsaver_show", null);
        }
        super.bindCard(activity, factory, adapter, position);
        final ScreenSaverCardViewHolder holder = (ScreenSaverCardViewHolder) factory;
        holder.titleView.setText(R.string.lock_screen_setting_title);
        holder.summaryView.setText(Html.fromHtml(appContext
                .getString(R.string.lock_screen_setting_content)));
        holder.iconView.setImageResource(R.drawable.screen_card_item);
        holder.actionView.setText(R.string.screensaver_noti_btn);
        holder.clickView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEnableLockScreenClick(holder.rootView, adapter, position);
            }
        });
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getCardName() {
        return "fun_screen_card";
    }

    /**
     * v is the holder's root view. For example, with a current screen width of 1080 px the card
     * moves from x 0 to x -1080 over 300 ms, speeding up as it goes.
     */
    private void onEnableLockScreenClick(View v, final CardAdapter adapter, final int position) {
        getListener().onPageExit(page, position);
        FirebaseAnalytics.getInstance(appContext).logEvent("card_scrsaver_click", null);
        ToastUtils.showToast(appContext, appContext.getString(R.string.lock_screen_open_success), Toast.LENGTH_LONG);
        if (screenWidth != 0) {
            int currentScreenWidth = ScreenUtils.getScreenWidth(CoolerMasterApp.instance);
            TranslateAnimation anim = new TranslateAnimation(0, -currentScreenWidth, 0, 0);
            // Without fill-after the view's transform is dropped when the animation ends. The end
            // listener removes the card at that point, and the list redraw replaces it.
            anim.setFillAfter(false);
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateInterpolator());
            v.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The card leaves the adapter and the list refreshes before the lock screen is
                    // enabled. After that, canShow reads the same LockScreenManager setting.
                    adapter.remove(ScreenSaverCard.this);
                    adapter.notifyDataSetChanged();
                    LockScreenManager.getInstance(appContext).setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

}
