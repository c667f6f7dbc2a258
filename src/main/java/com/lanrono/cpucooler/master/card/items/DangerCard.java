/*
 * Fills a tips card with the CPU danger texts and icon, and opens the danger-tips screen when it
 * is tapped.
 */
package com.lanrono.cpucooler.master.card.items;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.CardFactory;
import com.lanrono.cpucooler.master.card.ui.CardType;
import com.lanrono.cpucooler.master.card.ui.TipsCardViewHolder;
import com.lanrono.cpucooler.master.setting.CpuDangerTipsActivity;

public class DangerCard extends BaseCard {

    public DangerCard(PageKey page) {
        super(page);
    }

    @Override
    public CardType getType() {
        return CardType.DEFAULT;
    }

    @Override
    public boolean canShow(PageKey page) {
        return true;
    }

    @Override
    public void bindCard(final Activity activity, CardFactory factory, final CardAdapter adapter, final int position) {
        super.bindCard(activity, factory, adapter, position);
        final TipsCardViewHolder holder = (TipsCardViewHolder) factory;
        holder.titleView.setText(R.string.cpu_guard_tips_danger_card_item_title);
        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.card_item_title));
        holder.summaryView.setText(R.string.cpu_guard_tips_danger_card_item_content);
        holder.iconView.setImageResource(R.drawable.cpu_guard_danger_tips_icon);
        holder.actionView.setText(R.string.access_finish_card_advanced_apps_button_text);
        holder.clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDangerTips(position, activity);
            }
        });
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getCardName() {
        return "danger_card";
    }

    /**
     * The exit is reported before the launch, so the event is sent even if starting the activity
     * fails. overridePendingTransition follows startActivity so that the expand animation applies
     * to this launch.
     */
    private void openDangerTips(final int position, final Activity activity) {
        getListener().onPageExit(page, position);
        Intent intent = new Intent(activity, CpuDangerTipsActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.expand_in, R.anim.my_skin_out);
    }
}
