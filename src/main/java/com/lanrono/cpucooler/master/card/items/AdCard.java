/*
 * Presents an ad view supplied by AdCardFactory as a card, so ad impressions and clicks are
 * reported through the same page events as the other cards.
 */
package com.lanrono.cpucooler.master.card.items;

import android.app.Activity;

import com.shockad.view.BaseCardView;
import com.shockad.view.DXClickListener;
import com.lanrono.cpucooler.master.card.CardEntry;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.ui.AdCardFactory;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.CardFactory;
import com.lanrono.cpucooler.master.card.ui.CardType;

public class AdCard extends BaseCard {

    private BaseCardView cardView;
    public final CardEntry owner;

    public AdCard(PageKey page, CardEntry owner) {
        super(page);
        this.owner = owner;
    }

    public BaseCardView getCardView() {
        return cardView;
    }

    @Override
    public boolean canShow(PageKey page) {
        return true;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public CardType getType() {
        return CardType.AD;
    }

    @Override
    public void bindCard(Activity activity, CardFactory factory, CardAdapter adapter, final int position) {
        // factory must be an AdCardFactory or the cast throws. The ad's card type is stored in
        // style before super.bindCard runs, so the first enter event already carries it. A click
        // on the ad reports a page exit with this card's position.
        cardView = ((AdCardFactory) factory).adView;
        if (cardView != null) {
            style = cardView.getCardType();
            cardView.setDXClickListener(new DXClickListener() {
                @Override
                public void onDXClick() {
                    getListener().onPageExit(page, position);
                }
            });
        }
        super.bindCard(activity, factory, adapter, position);
    }

    @Override
    public String getCardName() {
        // Before bindCard has found an ad view the name is "unknow"; afterwards it is the view's
        // source type.
        return cardView == null ? "unknow" : cardView.getSourceType();
    }
}
