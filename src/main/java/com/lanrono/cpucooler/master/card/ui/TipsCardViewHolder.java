/*
 * Inflates a tips-style layout and looks up its title, summary, icon and action views by fixed
 * ids. Subclasses pass their own layout to inflate to share the same lookup.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.BaseCard;

/**
 * Row of the DEFAULT cards (the tips cards): icon, title, summary and an action label; the whole
 * row takes the click.
 */
public class TipsCardViewHolder extends CardFactory {
    public TextView titleView;
    public TextView summaryView;
    public ImageView iconView;
    public TextView actionView;
    public View clickView;

    @Override
    public View createCardView(Activity activity, BaseCard card, int posInList, PageKey entranceType) {
        return inflate(activity, R.layout.card_item_tips_layout);
    }

    /**
     * Any id missing from the given layout leaves its field null. The root is stored in the
     * inherited view field and returned.
     */
    protected View inflate(Activity activity, int layout) {
        view = LayoutInflater.from(activity).inflate(layout, null);
        titleView = (TextView) view.findViewById(R.id.card_title);
        summaryView = (TextView) view.findViewById(R.id.card_summary);
        iconView = (ImageView) view.findViewById(R.id.card_icon);
        actionView = (TextView) view.findViewById(R.id.card_action);
        // The root itself takes clicks, not the action label alone.
        clickView = view;
        return view;
    }
}
