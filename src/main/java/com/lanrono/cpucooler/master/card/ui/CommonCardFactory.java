/*
 * Builds a common card's view by taking a result-card view from ResultCardProvider and keeping it
 * in resultView. It returns an empty View when the provider has none.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.view.View;

import com.shock1.code.resultcard.ResultCardProvider;
import com.shock1.code.resultcard.view.ResultCardView;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.BaseCard;

public class CommonCardFactory extends CardFactory {

    public ResultCardView resultView;

    @Override
    public View createCardView(Activity activity, BaseCard card, int posInList, PageKey entranceType) {
        resultView = ResultCardProvider.getCardView();
        return resultView == null ? new View(activity) : resultView;
    }
}
