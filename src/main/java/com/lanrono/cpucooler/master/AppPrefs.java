/*
 * Wraps one private SharedPreferences file, opened through the application instance, with static
 * getters and setters. Every setter writes through apply, so the value reads back at once while
 * the disk write is queued. While a key is absent, the getters return fixed defaults, so the
 * notification limits work before any remote value is stored. The launch keys are package-private
 * so that AppSettings reads the same flags from the same file.
 */
package com.lanrono.cpucooler.master;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file: remote-config keys, the result-card sequence and the overheating
 * notification's state and limits.
 */
public class AppPrefs {

    /** DataPipe key of the CPU protect list and thresholds (read by CpuProtectConfig). */
    public static final String CPU_PROTECT_LIST_KEY = "cpu_protect_list";

    /** DataPipe key of the lock-screen recommendation config (read by LockScreenPrefs). */
    public static final String LOCK_SCREEN_CONFIG_KEY = "lock_screen_config";

    /** Placement name the result-card library is set up with. */
    public static final String adPlacement = "cpu_cooler_result";

    /**
     * Every key here and in AppSettings lives in this one file, so renaming it starts the app with
     * empty prefs.
     */
    private static final String PREFS_NAME = "cooler_master_prefs";

    private static final String KEY_CARD_SEQUENCE = "card_sequence";
    private static final String KEY_LAST_NOTIFICATION_TIME = "notification_last_time";
    private static final String KEY_NOTIFICATION_SHOWED_COUNT = "notification_showed_count";
    private static final String KEY_NOTIFICATION_COUNT_START = "notification_count_start_time";
    /** Keys of the notification limits; the getters give the defaults while nothing is stored. */
    public static final String KEY_NOTIFICATION_INTERVAL_HOURS = "notification_interval_hours";
    public static final String KEY_NEW_USER_INTERVAL_HOURS = "notification_new_user_hours";
    public static final String KEY_NOTIFICATION_LIMIT_COUNT = "notification_limit_count";
    public static final String KEY_CANCEL_TIME = "notification_cancel_minutes";
    static final String KEY_FIRST_LAUNCH = "first_launch";
    static final String KEY_LAUNCH_PENDING = "launch_pending";

    /**
     * Depends on CoolerMasterApp.instance being set, so this works only after the application
     * object exists.
     */
    public static SharedPreferences getPrefs() {
        return CoolerMasterApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the stored preferences at start-up, so later reads don't wait on the disk.
     */
    public static void restorePrefs() {
        // The returned map is dropped; only the side effect of reading the file into memory
        // matters.
        getPrefs().getAll();
    }

    /**
     * Saved on the first launch: the launch is no longer the first, and it is still to be
     * counted as an active launch (StatsReportHelper.reportActivity clears it).
     */
    public static void saveLaunchPrefs() {
        // Both flags go in one edit, so they are applied together and can't be seen half-written.
        getPrefs().edit()
                .putBoolean(KEY_FIRST_LAUNCH, false)
                .putBoolean(KEY_LAUNCH_PENDING, true)
                .apply();
    }

    /** The result-card sequence JSON; empty when none was delivered (the defaults apply). */
    public static String getCardSequence() {
        return getPrefs().getString(KEY_CARD_SEQUENCE, "");
    }

    /** The time the overheating notification was last shown. */
    public static long getLastNotificationTime() {
        // Reads 0 while the notification has never been shown.
        return getPrefs().getLong(KEY_LAST_NOTIFICATION_TIME, 0);
    }

    public static void setLastNotificationTime(long time) {
        getPrefs().edit().putLong(KEY_LAST_NOTIFICATION_TIME, time).apply();
    }

    /** Shown notifications in the current 24 h window. */
    public static int getNotificationShowedCount() {
        return getPrefs().getInt(KEY_NOTIFICATION_SHOWED_COUNT, 0);
    }

    public static void setNotificationShowedCount(int count) {
        // Each setter opens its own edit, so updating the count and the window start takes two
        // separate applies.
        getPrefs().edit().putInt(KEY_NOTIFICATION_SHOWED_COUNT, count).apply();
    }

    /** Start of the current 24 h count window. */
    public static long getNotificationCountStartTime() {
        return getPrefs().getLong(KEY_NOTIFICATION_COUNT_START, 0);
    }

    public static void setNotificationCountStartTime(long time) {
        getPrefs().edit().putLong(KEY_NOTIFICATION_COUNT_START, time).apply();
    }

    /** Least hours between two notifications. */
    public static int getNotificationIntervalHours() {
        return getPrefs().getInt(KEY_NOTIFICATION_INTERVAL_HOURS, 4);
    }

    /** Hours after install during which no notification is shown. */
    public static int getNewUserIntervalHours() {
        return getPrefs().getInt(KEY_NEW_USER_INTERVAL_HOURS, 24);
    }

    /** Most notifications per 24 h window; 0 or less turns them off. */
    public static int getNotificationLimitCount() {
        // With nothing stored this is 3, so without remote limits at most three notifications fit
        // in a window.
        return getPrefs().getInt(KEY_NOTIFICATION_LIMIT_COUNT, 3);
    }

    /** Minutes after the CPU leaves cooling before the notification is removed. */
    public static int getCancelTime() {
        return getPrefs().getInt(KEY_CANCEL_TIME, 5);
    }
}
