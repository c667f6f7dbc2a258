/*
 * Shows a title bar and one text, both from string resources. onCreate asks getTitleId and
 * getTextId for them, so a subclass in this package changes the content by overriding just those
 * two.
 */
package com.lanrono.cpucooler.master.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.ui.DXPowerPopupActivity;
import com.lanrono.cpucooler.master.cpuguard.ui.MainTitle;

/**
 * Tips text on how cooling works, under a title bar whose back button closes the screen.
 */
public class IntroductionActivity extends DXPowerPopupActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips_text_layout);
        MainTitle title = (MainTitle) findViewById(R.id.main_title);
        // The lookups here depend on setContentView above having inflated the layout.
        title.setTitleText(getTitleId());
        title.setLeftButtonIcon(R.drawable.ic_title_back);
        title.setLeftButtonOnclickListener(this);
        ((TextView) findViewById(R.id.tips_text)).setText(getTextId());
    }

    @Override
    public void onClick(View v) {
        // Only the title's left button is given this listener, so any click here closes the
        // screen.
        finish();
    }

    int getTitleId() {
        return R.string.cpu_guard_tips_card_item_title;
    }

    int getTextId() {
        return R.string.cpu_guard_tips_card_item_summary;
    }
}
