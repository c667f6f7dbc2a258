/*
 * Wires a ResultCardView from CommonCardFactory into the card list and reports a page exit when
 * the card is clicked.
 */
package com.lanrono.cpucooler.master.card.items;

import android.app.Activity;
import android.view.View;

import com.shock1.code.resultcard.view.ResultCardView;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.CardFactory;
import com.lanrono.cpucooler.master.card.ui.CardType;
import com.lanrono.cpucooler.master.card.ui.CommonCardFactory;

public class CommonCard extends BaseCard {

	public CommonCard(PageKey page) {
		super(page);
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
		return CardType.COMMON_CARD;
	}

	@Override
	public String getCardName() {
		return "common_card";
	}

	@Override
	public void bindCard(final Activity activity, CardFactory factory, CardAdapter adapter, final int position) {
		CommonCardFactory holder = (CommonCardFactory) factory;
		final ResultCardView resultView = holder.resultView;

		super.bindCard(activity, factory, adapter, position);
		if (resultView != null) {
			resultView.setCardOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getListener().onPageExit(page, position);
				}
			});
		}

	}
}
