/*
 * Defines the common behaviour of result-page cards: each card belongs to a page, reports when it
 * is first bound and when the user acts on it, and lets subclasses fill in the view. The
 * constructor installs a default observer that turns these events into JSON stats reports.
 * Subclasses call getListener().onPageExit from their click handlers and rely on bindCard to send
 * the enter event once.
 */
package com.lanrono.cpucooler.master.card.items;

import android.app.Activity;

import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.PageObserver;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.CardFactory;
import com.lanrono.cpucooler.master.card.ui.CardType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCard {
    /**
     * Sent in every report. It stays -1 unless a subclass sets it, as AdCard does from its ad
     * view.
     */
    protected int style = -1;
    protected final PageKey page;
    protected final CoolerMasterApp appContext;
    protected PageObserver listener;
    /**
     * True until the first bindCard reports the enter event; resetShown sets it back so the next
     * bind reports again.
     */
    protected boolean firstShow = true;

    public BaseCard(PageKey page) {
        this.page = page;
        appContext = CoolerMasterApp.instance;
        setListener(new PageObserver() {

            @Override
            public void onPageEnter(PageKey page, int position) {
                reportCardEvent(page, "cisa", position);
            }

            @Override
            public void onPageExit(PageKey page, int position) {
                reportCardEvent(page, "cica", position);
            }

            // Builds one event. For example, a non-ad card entering a page at position 2 gives act
            // "cisa", pos 2, type "funCard". getCardName is read at report time, so subclass state
            // set before the event is included. A JSON failure is only logged.
            private void reportCardEvent(PageKey page, String action, int position) {
                try {
                    final JSONObject json = new JSONObject();
                    String type = BaseCard.this instanceof AdCard ? "adCard" : "funCard";
                    json.put("card", getCardName());
                    json.put("page", page.getLabel());
                    json.put("pos", position);
                    json.put("act", action);
                    json.put("style", style);
                    json.put("type", type);
                    StatsReportHelper.reportJson("cirk", json);
                } catch (JSONException e) {
                    Logger.logError("CardItem", e);
                }
            }
        });
    }

    public abstract boolean canShow(PageKey page);

    public abstract String getTitle();

    public abstract String getCardName();

    public void setListener(PageObserver listener) {
        // Refusing null here means getListener never returns null, so bindCard and the subclasses'
        // click handlers call it without a check.
        if (listener == null) {
            throw new NullPointerException();
        }

        this.listener = listener;
    }

    public PageObserver getListener() {
        return listener;
    }

    public CardType getType() {
        return CardType.DEFAULT;
    }

    public void bindCard(Activity activity, CardFactory factory, CardAdapter adapter, int position) {
        if (firstShow) {
            getListener().onPageEnter(page, position);
            firstShow = false;
        }
    }
    public void onResume() {

    }
    public void onPause() {

    }

    public void resetShown() {
        firstShow = true;
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Asked by CardAdapter.removeDismissed on resume; a card stays in the list unless it says so.
     */
    public boolean shouldRemove() {
        return false;
    }

    /**
     * Called on resume for each card that stays; a card has nothing to refresh unless it says so.
     */
    public void refresh() {
    }
}
