/*
 * Reuses IntroductionActivity's whole screen and only swaps the title and body strings it reads
 * through the two overridden getters.
 */
package com.lanrono.cpucooler.master.setting;

import com.lanrono.cpucooler.master.R;

/**
 * Tips text on why overheating is bad: the IntroductionActivity screen with its own title and text.
 */
public class CpuDangerTipsActivity extends IntroductionActivity {

    @Override
    int getTitleId() {
        return R.string.cpu_guard_tips_danger_card_item_title;
    }

    @Override
    int getTextId() {
        return R.string.cpu_guard_tips_danger_card_item_content;
    }
}
