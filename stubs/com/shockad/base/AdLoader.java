package com.shockad.base;

import android.content.Context;
import android.util.Log;

import com.shockad.view.BaseCardView;

/**
 * Stand-in for the maker's native ad loader of one placement id. No ad is ever available: the
 * count is 0 and there is no card view.
 */
public class AdLoader {
    private final int pid;

    public AdLoader(Context context, int pid) {
        this.pid = pid;
    }

    public int getAvailableAdCount() {
        return 0;
    }

    /** Returns null: there is no ad to show. */
    public BaseCardView getCardView(AdConstants.AdPosition position, boolean forceLoad) {
        return null;
    }

    /** Asks for ads to be filled; nothing arrives here. */
    public void b() {
        Log.d("AdLoader", "fill " + pid + ": no ads available");
    }
}
