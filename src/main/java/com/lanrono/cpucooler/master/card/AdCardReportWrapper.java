/*
 * Wraps a card's own PageObserver, passing every page enter and exit on to it. On the first enter
 * only, it also counts an ad impression for the page and reports one "acsc" event per planned card
 * sequence. For an AdCard, the impression is counted only when the card has a view, and then
 * cardView.c is called. Sequences must be added before that first enter, since later ones are
 * never reported.
 */
package com.lanrono.cpucooler.master.card;

import com.shockad.view.BaseCardView;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.card.CardPlanner.PlannedCard;
import com.lanrono.cpucooler.master.card.items.AdCard;
import com.lanrono.cpucooler.master.card.items.BaseCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCardReportWrapper implements PageObserver {

    public final PageObserver delegate;
    private final BaseCard cardSource;
    private final boolean isNewVersion;
    private final List<PlannedCard> sequences;

    /**
     * A null card is rejected; the delegate is read once here, so a listener set on the card later
     * is not seen.
     */
    public AdCardReportWrapper(BaseCard card, boolean isNew) {
        if (card == null) {
            throw new IllegalArgumentException();
        }
        cardSource = card;
        delegate = card.getListener();
        isNewVersion = isNew;
        sequences = new ArrayList<>();
    }

    public void addSequence(PlannedCard seq) {
        if (seq == null) {
            throw new NullPointerException();
        }
        sequences.add(seq);
    }

    private boolean firstShow = true;

    @Override
    public void onPageEnter(PageKey page, int pos) {
        // Forwarded on every call, before the once-only logic.
        delegate.onPageEnter(page, pos);
        if (!firstShow) return;

        boolean isAdCard = cardSource instanceof AdCard;
        if (isAdCard) {
            BaseCardView cardView = ((AdCard) cardSource).getCardView();
            // Only an AdCard with a view bumps the page's count in AdCountLimiter, which later
            // feeds the limits checked by CardAdController.
            if (cardView != null) {
                AdCountLimiter.getInstance().increment(page);
                cardView.c();
            }
        }
        for (PlannedCard sequence : sequences) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("pos", pos);
                // Non-ad cards are reported with the fixed name "unknow".
                obj.put("card", isAdCard ? cardSource.getCardName() : "unknow");
                obj.put("page", page.name());
                obj.put("seq", sequence.card.order);
                obj.put("s_st", sequence.status);
                obj.put("c_v", isNewVersion ? 1 : 0);
                StatsReportHelper.reportJson("acsc", obj);
            } catch (JSONException e) {
                Logger.logError("AdCardReportWrapper", e);
            }
        }
        // Cleared even when nothing was reported, so later enters only forward to the delegate.
        firstShow = false;
    }

    @Override
    public void onPageExit(PageKey page, int pos) {
        delegate.onPageExit(page, pos);
    }

}
