package com.shockapi.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.shockapi.lockscreen.card.LockScreenCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's lock-screen library entry point, working for real: it keeps the
 * enabled switch and the opened-before / closed-by-user history in its own preferences, holds
 * the cards and config provider the app hands in, and while enabled shows
 * {@link LockScreenContainer} each time the screen turns off.
 */
public final class LockScreenManager {
    private static final String TAG = "LockScreenManager";
    private static final String PREFS = "lock_screen_sdk";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_OPENED_BEFORE = "opened_before";
    private static final String KEY_CLOSED_BY_USER = "closed_by_user";

    private static boolean debug;
    private static LockScreenManager instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private volatile List<LockScreenCard> cards = new ArrayList<LockScreenCard>();
    private ConfigProvider cardProvider;
    private boolean screenOffRegistered;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isEnabled()) {
                Intent show = new Intent(appContext, LockScreenContainer.class);
                show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(show);
            }
        }
    };

    private LockScreenManager(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        updateScreenOffReceiver(isEnabled());
    }

    public static synchronized LockScreenManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenManager(context);
        }
        return instance;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public void setCardProvider(ConfigProvider provider) {
        cardProvider = provider;
        log("card provider set, ad pid " + (provider == null ? -1 : provider.getAdPid()));
    }

    public void setCards(List<LockScreenCard> newCards) {
        cards = newCards == null ? new ArrayList<LockScreenCard>()
                : new ArrayList<LockScreenCard>(newCards);
        log(cards.size() + " cards set");
    }

    /** The cards handed in, in their order. */
    List<LockScreenCard> getCards() {
        return cards;
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    /**
     * Turning it on marks it opened before; turning it off after it was on marks it closed by
     * the user.
     */
    public void setEnabled(boolean enabled) {
        boolean wasEnabled = isEnabled();
        SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_ENABLED, enabled);
        if (enabled) {
            editor.putBoolean(KEY_OPENED_BEFORE, true);
        } else if (wasEnabled) {
            editor.putBoolean(KEY_CLOSED_BY_USER, true);
        }
        editor.apply();
        updateScreenOffReceiver(enabled);
        log("enabled " + enabled);
    }

    public boolean isOpenedBefore() {
        return prefs.getBoolean(KEY_OPENED_BEFORE, false);
    }

    public boolean isClosedByUser() {
        return prefs.getBoolean(KEY_CLOSED_BY_USER, false);
    }

    private synchronized void updateScreenOffReceiver(boolean enabled) {
        if (enabled && !screenOffRegistered) {
            appContext.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            screenOffRegistered = true;
        } else if (!enabled && screenOffRegistered) {
            appContext.unregisterReceiver(screenOffReceiver);
            screenOffRegistered = false;
        }
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    /** What the app tells the lock screen about itself. */
    public interface ConfigProvider {
        List getPackageList();

        CustomConfig getCustomConfig();

        int getAdPid();
    }
}
