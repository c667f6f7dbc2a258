/*
 * Decides whether a rating prompt may be shown and keeps the outcome in shared preferences. The
 * single instance loads the rated flag and the last show time when it is created, and listens for
 * a local "go_rate" broadcast that sets the rated flag permanently. tryShowRate() allows a prompt
 * only when prompting is enabled, the user has not rated, the network is connected, the Play Store
 * can open the app's page, and at least twelve hours have passed since the last prompt. A
 * successful check records the current time, and shouldShowRate() first maps a page key to an
 * entrance.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.card.PageKey;

import java.util.Date;
import java.util.HashMap;

public class RateManager {
    private static RateManager instance = null;
    private Context context;
    private SharedPreferences prefs;
    private HashMap<String, RateConfig> configs;
    /**
     * Once true, whether loaded from preferences or set by the receiver, no further prompt is
     * allowed.
     */
    private boolean hadRated = false;
    private long lastShowTime;
    private long optimizeNewTime;
    private long optimizeAgainNewTime;
    private long optimizeMoreTime;
    private long changeSkinNewTime;

    private RateManager() {
        this.context = CoolerMasterApp.instance;
        this.prefs = AppPrefs.getPrefs();
        hadRated = prefs.getBoolean("had_rated_new", false);
        optimizeNewTime = prefs.getLong(RatePrefKey.OptimizeNew.name(), -1L);
        optimizeAgainNewTime = prefs.getLong(RatePrefKey.OptimizeAgainNew.name(), -1L);
        optimizeMoreTime = prefs.getLong(RatePrefKey.OptimizeMore.name(), -1L);
        changeSkinNewTime = prefs.getLong(RatePrefKey.ChangeSkinNew.name(), -1L);
        // Registered once, on the application context, for as long as the instance lives.
        LocalBroadcastManager.getInstance(context).registerReceiver(new RatedReceiver(), new IntentFilter("go_rate"));
        configs = new HashMap<>();
        loadLastShowTime();
    }

    public static RateManager getInstance() {
        if (instance == null) {
            // Created on the first call, which is also when preferences are read and the receiver
            // is registered.
            instance = new RateManager();
        }
        return instance;
    }

    /**
     * Any PageKey that fromPageKey() does not map, which is every key except CPU_TEMP, throws
     * IllegalArgumentException.
     */
    public boolean shouldShowRate(PageKey entranceType, RateScene scene, long waitingTime) {
        RateEntrance entrance = RateEntrance.fromPageKey(entranceType);
        if (entrance == null) {
            throw new IllegalArgumentException("EntranceType Error : " + entranceType);
        }
        return tryShowRate(entrance, scene, waitingTime);
    }

    public boolean tryShowRate(RateEntrance entrance, RateScene scene, long delay) {
        boolean shouldShow = false;
        boolean hasValidNetwork = ConnectionUtils.isConnected(context);
        Intent intent = buildRateIntent(context);
        boolean canResolveIntent = PackageUtils.canResolveIntent(context, intent);

        if (RateConfig.enabled && !hadRated && hasValidNetwork
                && canResolveIntent
                && (((new Date().getTime() - lastShowTime) > RateConfig.intervalSeconds * 1000))) {
            lastShowTime = new Date().getTime();
            SharedPreferences.Editor editor = prefs.edit();
            // Saved so the twelve-hour gap holds across restarts; loadLastShowTime() reads the
            // same key.
            editor.putLong("last_show_time_today", lastShowTime);
            editor.apply();
            shouldShow = true;
        }
        return shouldShow;
    }

    public static Intent buildRateIntent(Context context) {
        Uri googlePlayUri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, googlePlayUri);
        if(PackageUtils.isInstalled("com.android.vending")) {
            intent.setPackage("com.android.vending");
            // Needed to start an activity from a non-activity context such as the application
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Without the store package there is no intent, so tryShowRate() never succeeds on
            // such a device.
            intent = null;
        }
        return intent;
    }

    private void loadLastShowTime() {
        lastShowTime = prefs.getLong("last_show_time_today", 0);
    }

    public enum RateScene {
        Optimize,
        ChangeSkin,
        MainTabNewUser,
    }

    public enum RateEntrance {
        RATE_HOME,
        RATE_DIAGNOSTIC,
        RATE_CPU_TEMP,
        RATE_DEEP_SAVER,
        RATE_NOTIFICATION_SAVER,
        RATE_LANDING_PAGE,
        RATE_CHANGE_SKIN,
        ;

        public static RateEntrance fromPageKey(PageKey entranceType) {
            // A null key throws NullPointerException at the switch.
            switch (entranceType) {
                case CPU_TEMP:
                    return RateEntrance.RATE_CPU_TEMP;
                default: {
                    return null;
                }
            }
        }
    }

    public enum RatePrefKey {
        OptimizeNew,
        OptimizeAgainNew,
        OptimizeMore,
        ChangeSkinNew,
        MainTabNewUserRate,
        ;
    }

    public static int firstCode = 100;
    public static int secondCode = 101;
    private class RatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats are ignored once the user has rated.
            if(hadRated ||!"go_rate".equals(intent.getAction()))
                return;
            // commit() returns whether the write succeeded, so a failed write leaves the flag
            // false and a later broadcast tries again.
            hadRated = prefs.edit().putBoolean("had_rated_new", true).commit();
        }
    }

    private static class RateConfig {
        private static boolean enabled = true;
        private static int maxShows = 2;
        /**
         * Twelve hours expressed in seconds.
         */
        private static int intervalSeconds = 12 * 60 * 60;
    }
}
