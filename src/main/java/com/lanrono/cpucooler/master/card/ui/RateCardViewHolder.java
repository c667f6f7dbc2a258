/*
 * Inflates the rate card's layout and keeps direct references to its views in public fields. These
 * fields are meant for the code that fills in the card and animates its hint. They are null until
 * createCardView has run.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.BaseCard;

/**
 * Row of the RATE card: title, rate button and the parts of the hand-and-star hint.
 */
public class RateCardViewHolder extends CardFactory {
    /**
     * Holds a string resource id, not the text itself.
     */
    public final int titleRes = R.string.rate_card_title;
    public View cardRoot;
    public View rateButton;
    public TextView titleView;
    public View handView;
    public View handleView;
    public View triggerView;
    public View tipsView;
    public View oneStarView;

    @Override
    public View createCardView(Activity activity, BaseCard card, int posInList, PageKey entranceType) {
        // Inflated with no parent, so the layout root's layout_ params are not applied here. The
        // result is also kept in the view field inherited from CardFactory.
        view = LayoutInflater.from(activity).inflate(R.layout.card_item_rate_layout, null);
        // cardRoot and view hold the same object.
        cardRoot = view;
        rateButton = view.findViewById(R.id.rate_card_button);
        titleView = (TextView) view.findViewById(R.id.rate_card_title);
        handView = view.findViewById(R.id.rate_card_hand);
        handleView = view.findViewById(R.id.rate_card_handle);
        triggerView = view.findViewById(R.id.rate_card_trigger);
        tipsView = view.findViewById(R.id.rate_card_tips);
        oneStarView = view.findViewById(R.id.rate_card_one_star);
        return view;
    }
}
