/*
 * Keeps the user's switches and the app's own bookkeeping as static getters and setters over the
 * shared AppPrefs file. The bookkeeping covers launch flags, the cool-down time, the day's
 * abnormal-app record, status times, a deferred app-link id and daily activity markers. Every
 * setter writes through apply, so the new value reads back at once. Some values come from
 * elsewhere: the install time from the package manager, and the lock-screen and network states
 * from their own helpers. The abnormal record is bound to a day: its count holds only while its
 * record time falls on the current calendar day.
 */
package com.lanrono.cpucooler.master;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.shockapi.lockscreen.LockScreenManager;
import com.lanrono.cpucooler.master.utils.ConnectionUtils;
import com.lanrono.cpucooler.master.utils.DateUtils;

import java.util.List;

/**
 * The user's settings and the app's own records, kept in the AppPrefs file.
 */
public class AppSettings {

    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAST_COOL_TIME = "last_cool_time";
    private static final String KEY_CELSIUS = "temperature_celsius";
    private static final String KEY_NOTIFICATION_ENABLED = "cpu_guard_notification_enabled";
    private static final String KEY_UNSELECT_CONFIRM_DISABLED = "unselect_confirm_disabled";
    private static final String KEY_SLIDE_TIP_PENDING = "slide_tip_pending";
    private static final String KEY_ABNORMAL_PACKAGES = "abnormal_packages";
    private static final String KEY_ABNORMAL_RECORD_TIME = "abnormal_record_time";
    private static final String KEY_ABNORMAL_COUNT = "abnormal_count";
    private static final String KEY_LAST_STATUS_REPORT_TIME = "last_status_report_time";
    private static final String KEY_STATUS_DATA = "status_data";
    private static final String KEY_LAST_STATUS_TIME = "last_status_time";
    private static final String KEY_FACEBOOK_ID = "facebook_id";
    private static final String KEY_FACEBOOK_ID_SAVED = "facebook_id_saved";
    private static final String KEY_FACEBOOK_FETCH_COUNT = "facebook_fetch_count";
    private static final String KEY_ACTIVITY_REPORT_TIME = "activity_report_time_";

    /**
     * All keys share the one file, so the launch flags written by AppPrefs.saveLaunchPrefs read
     * back here.
     */
    private static SharedPreferences prefs() {
        return AppPrefs.getPrefs();
    }

    /** True until the first launch has saved its launch prefs (AppPrefs.saveLaunchPrefs). */
    public static boolean isFirstLaunch() {
        // Defaults to true, so a fresh install or cleared data counts as the first launch.
        return prefs().getBoolean(AppPrefs.KEY_FIRST_LAUNCH, true);
    }

    public static long getFirstLaunchTime() {
        return prefs().getLong(KEY_FIRST_LAUNCH_TIME, 0);
    }

    public static void saveFirstLaunchTime() {
        // Overwrites any earlier value, so each call moves the recorded time forward to now.
        prefs().edit().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }

    /** A launch not yet counted as an active one. */
    public static boolean isLaunchPending() {
        return prefs().getBoolean(AppPrefs.KEY_LAUNCH_PENDING, false);
    }

    public static void clearLaunchPending() {
        prefs().edit().putBoolean(AppPrefs.KEY_LAUNCH_PENDING, false).apply();
    }

    /** When the package was first installed on the device, as the package manager records it. */
    public static long getInstallTime() {
        Context context = CoolerMasterApp.instance;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup throws.
            return 0;
        }
    }

    /** Records the time of the last cool-down. */
    public static void setLastCoolTime(long time) {
        prefs().edit().putLong(KEY_LAST_COOL_TIME, time).apply();
    }

    public static long getLastCoolTime() {
        return prefs().getLong(KEY_LAST_COOL_TIME, 0);
    }

    /** Temperature unit: true for Celsius, false for Fahrenheit. */
    public static boolean isCelsius() {
        return prefs().getBoolean(KEY_CELSIUS, true);
    }

    public static void setCelsius(boolean celsius) {
        prefs().edit().putBoolean(KEY_CELSIUS, celsius).apply();
    }

    /** The user's switch of the overheating notification. */
    public static boolean isCpuGuardNotificationEnabled() {
        return prefs().getBoolean(KEY_NOTIFICATION_ENABLED, true);
    }

    public static void setCpuGuardNotificationEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).apply();
    }

    /** "Don't ask again" of the dialog shown when a high-grade app is unchecked. */
    public static boolean isUnselectConfirmDisabled() {
        return prefs().getBoolean(KEY_UNSELECT_CONFIRM_DISABLED, false);
    }

    public static void setUnselectConfirmDisabled(boolean disabled) {
        prefs().edit().putBoolean(KEY_UNSELECT_CONFIRM_DISABLED, disabled).apply();
    }

    /** The result page's slide tip is still to be shown. */
    public static boolean isSlideTipPending() {
        return prefs().getBoolean(KEY_SLIDE_TIP_PENDING, true);
    }

    public static void setSlideTipPending(boolean pending) {
        prefs().edit().putBoolean(KEY_SLIDE_TIP_PENDING, pending).apply();
    }

    /** The day's record of apps found abnormal: packages (comma separated), time and count. */
    public static void setAbnormalPackages(List<String> packages) {
        // Replaces the whole list. Null stores an empty string, and a list of a,b,a keeps its
        // duplicate, which getKeepCount counts twice.
        prefs().edit().putString(KEY_ABNORMAL_PACKAGES, packages == null ? "" : TextUtils.join(",", packages)).apply();
    }

    /**
     * Appends to the stored text instead of replacing it. Stored a,b plus [b,c] gives a,b,b,c.
     * With nothing stored, the new names stand alone, and an empty list leaves the stored text as
     * it was. The record time is not touched here.
     */
    public static void addAbnormalPackages(List<String> packages) {
        String stored = prefs().getString(KEY_ABNORMAL_PACKAGES, "");
        String added = TextUtils.join(",", packages);
        if (!stored.isEmpty() && !added.isEmpty()) {
            added = stored + "," + added;
        } else if (added.isEmpty()) {
            added = stored;
        }
        prefs().edit().putString(KEY_ABNORMAL_PACKAGES, added).apply();
    }

    /** How many times today's record lists the package: the times it was kept running hot. */
    public static int getKeepCount(String packageName) {
        // A record from an earlier day counts as empty without being cleared; a never-set time of
        // 0 also gives 0.
        if (!DateUtils.isSameDay(System.currentTimeMillis(), getAbnormalRecordTime())) {
            return 0;
        }
        int count = 0;
        // Splitting an empty record gives one empty name, which matches only an empty package
        // name.
        for (String name : prefs().getString(KEY_ABNORMAL_PACKAGES, "").split(",")) {
            if (name.equals(packageName)) {
                count++;
            }
        }
        return count;
    }

    public static long getAbnormalRecordTime() {
        return prefs().getLong(KEY_ABNORMAL_RECORD_TIME, 0);
    }

    public static void setAbnormalRecordTime(long time) {
        prefs().edit().putLong(KEY_ABNORMAL_RECORD_TIME, time).apply();
    }

    public static int getAbnormalCount() {
        return prefs().getInt(KEY_ABNORMAL_COUNT, 0);
    }

    public static void setAbnormalCount(int count) {
        prefs().edit().putInt(KEY_ABNORMAL_COUNT, count).apply();
    }

    public static long getLastStatusReportTime() {
        return prefs().getLong(KEY_LAST_STATUS_REPORT_TIME, 0);
    }

    public static void setLastStatusReportTime(long time) {
        prefs().edit().putLong(KEY_LAST_STATUS_REPORT_TIME, time).apply();
    }

    public static String getStatusData() {
        return prefs().getString(KEY_STATUS_DATA, "");
    }

    public static long getLastStatusTime() {
        return prefs().getLong(KEY_LAST_STATUS_TIME, 0);
    }

    /** The charging lock screen is switched on. */
    public static boolean isChargeStateOn() {
        // Asks the lock screen library each time; nothing is stored here.
        return LockScreenManager.getInstance(CoolerMasterApp.instance).isEnabled();
    }

    /** The device has a network connection. */
    public static boolean isNetworkStateOn() {
        return ConnectionUtils.isConnected(CoolerMasterApp.instance);
    }

    /** True until a deferred app-link id has been saved. */
    public static boolean needsFacebookId() {
        // Reads the saved marker inverted, so this is true until markFacebookIdSaved has run and
        // false from then on; nothing here clears the marker.
        return !prefs().getBoolean(KEY_FACEBOOK_ID_SAVED, false);
    }

    public static void markFacebookIdSaved() {
        prefs().edit().putBoolean(KEY_FACEBOOK_ID_SAVED, true).apply();
    }

    public static String getFacebookId() {
        return prefs().getString(KEY_FACEBOOK_ID, "");
    }

    public static void setFacebookId(String id) {
        prefs().edit().putString(KEY_FACEBOOK_ID, id).apply();
    }

    public static int getFacebookFetchCount() {
        return prefs().getInt(KEY_FACEBOOK_FETCH_COUNT, 0);
    }

    public static void setFacebookFetchCount(int count) {
        prefs().edit().putInt(KEY_FACEBOOK_FETCH_COUNT, count).apply();
    }

    /**
     * Each activity type is counted at most once a calendar day: the first call of the day
     * answers true and records the time.
     */
    public static boolean shouldReportActivity(int type) {
        long now = System.currentTimeMillis();
        // Builds one key per type, e.g. type 3 uses activity_report_time_3, so each type is
        // limited separately.
        String key = KEY_ACTIVITY_REPORT_TIME + type;
        // A never-stored key reads as 0, a day long past, so the first call ever for a type
        // answers true.
        if (DateUtils.isSameDay(now, prefs().getLong(key, 0))) {
            return false;
        }
        // The time is written before true is returned, so a second call the same day answers false
        // whatever the caller does next.
        prefs().edit().putLong(key, now).apply();
        return true;
    }
}
