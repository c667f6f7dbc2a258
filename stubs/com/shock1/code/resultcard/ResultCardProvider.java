package com.shock1.code.resultcard;

import com.shock1.code.resultcard.view.ResultCardView;

/**
 * Stand-in for the maker's result-card source: there is never a card.
 */
public final class ResultCardProvider {
    private ResultCardProvider() {
    }

    public static ResultCardView getCardView() {
        return null;
    }
}
