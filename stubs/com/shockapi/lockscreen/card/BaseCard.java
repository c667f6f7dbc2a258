package com.shockapi.lockscreen.card;

import android.content.Context;

/**
 * Stand-in for the maker's base lock-screen card: it is attached to the lock screen (its
 * {@link CardHost}) while shown, and {@link #refresh} asks that host to show its new values.
 */
public abstract class BaseCard implements LockScreenCard {
    protected Context context;
    private volatile CardHost host;

    public BaseCard(Context context) {
        this.context = context;
    }

    public void onAttach(CardHost host) {
        this.host = host;
    }

    public void onDetach(CardHost host) {
        if (this.host == host) {
            this.host = null;
        }
    }

    /** Has the host, while attached, show the card's current values. */
    public void refresh() {
        CardHost current = host;
        if (current != null) {
            current.onCardChanged(this);
        }
    }

    /** The value shown; null by default, and the lock screen then shows the progress as a percent. */
    @Override
    public String getValueText() {
        return null;
    }

    /** The lock screen that shows a card. */
    public interface CardHost {
        void onCardChanged(BaseCard card);
    }
}
