package com.shockapi.lockscreen.card;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the maker's lock-screen card contract: what the lock screen shows of a card and
 * what a tap on it does.
 */
public interface LockScreenCard {
    String getTitle();

    Drawable getIcon();

    /** 0 to 100. */
    int getProgress();

    String getValueText();

    /** Only available cards are shown. */
    boolean isAvailable();

    String getStatsKey();

    void onClick();
}
