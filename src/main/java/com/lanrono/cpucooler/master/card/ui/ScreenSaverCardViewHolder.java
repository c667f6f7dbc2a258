/*
 * Reuses the tips row's view lookup on its own layout, so the title, summary, icon and action
 * fields get filled the same way. The inflated root is kept for the slide-out.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.view.View;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.BaseCard;

/**
 * Row of the LEFTBIGICON card (the lock-screen offer): the tips row's parts around a big icon.
 */
public class ScreenSaverCardViewHolder extends TipsCardViewHolder {
    /** The row itself; it slides out once the lock screen is turned on. */
    public View rootView;

    @Override
    public View createCardView(Activity activity, BaseCard card, int posInList, PageKey entranceType) {
        // The layout must use the tips layout's ids, or those fields stay null.
        rootView = inflate(activity, R.layout.card_item_screen_saver_layout);
        return rootView;
    }
}
