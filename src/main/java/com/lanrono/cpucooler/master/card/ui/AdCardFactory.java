/*
 * Builds an ad card's view. It asks the ad instance registered for NativeAdConfig.firstPid for a
 * result-card view, passing true when the card's owner has no image. It stores the result in
 * adView and returns an empty View when no ad view is available.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.view.View;

import com.shockad.base.AdConstants;
import com.shockad.view.BaseCardView;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.AdCard;
import com.lanrono.cpucooler.master.card.items.BaseCard;
import com.lanrono.cpucooler.master.utils.NativeAdConfig;

public class AdCardFactory extends CardFactory {

    public BaseCardView adView;

    @Override
    public View createCardView(Activity activity, BaseCard card, int posInList, PageKey entranceType) {
        AdCard adCard = (AdCard) card;
        adView = CoolerMasterApp.getAdInstance(NativeAdConfig.firstPid)
                .getCardView(AdConstants.AdPosition.RESULTCARD, !adCard.owner.hasImage);
        return adView == null ? new View(activity) : adView;
    }

}
