/*
 * Base for per-type card builders: each subclass turns a BaseCard into the View shown for it.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.view.View;

import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.BaseCard;

public abstract class CardFactory {
    public View view;

    public abstract View createCardView(Activity activity, BaseCard card, int posInList, PageKey entranceType);
}
