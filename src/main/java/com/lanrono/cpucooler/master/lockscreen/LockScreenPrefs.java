/*
 * Stores the lock-screen recommendation state in the app's shared preferences. It keeps the
 * remotely configured switch, protection time, show limit and gap, plus how many prompts were
 * shown and when the last one appeared. applyRemoteConfig writes the four configured values at
 * once, and the getters fall back to the same defaults LockScreenConfig uses. LockScreenTrigger
 * reads all of this to decide whether to prompt. It also checks a flag in two other installed
 * apps' preferences that records whether those apps already showed their own lock-screen guide.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.utils.PackageUtils;

public class LockScreenPrefs {

    /**
     * Empty text changes nothing, so the stored values stay. Malformed JSON gets a default config
     * from parse, which is written here and resets all four values, turning the switch off.
     */
    public static void applyRemoteConfig(String config) {
        if (!TextUtils.isEmpty(config)) {
            LockScreenConfig parsed = LockScreenConfig.parse(config);
            // A null result, from a swallowed non-JSON error, keeps the previous values.
            if (parsed != null) {
                setRecommendSwitch(parsed.recommendSwitch);
                setRecommendNewProTime(parsed.recommendNewProTime);
                setRecommendShowTimes(parsed.recommendShowTimes);
                setRecommendGapTime(parsed.recommendGapTime);
            }
        }
    }

    private static void setRecommendSwitch(boolean recommendSwitch) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("recommend_switch", recommendSwitch);
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.apply();
    }

    public static boolean getRecommendSwitch() {
        return getPrefs().getBoolean("recommend_switch", false);
    }

    private static void setRecommendNewProTime(long recommendNewProTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("recommend_new_pro_time", recommendNewProTime);
        editor.apply();
    }

    public static long getRecommendNewProTime() {
        return getPrefs().getLong("recommend_new_pro_time", 8 * 60 * 60 * 1000L);
    }

    private static void setRecommendGapTime(long recommendGapTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // The gap is stored under the key "recommend_int_time"; keep the key unchanged or saved
        // values will no longer be found.
        editor.putLong("recommend_int_time", recommendGapTime);
        editor.apply();
    }

    public static long getRecommendGapTime() {
        return getPrefs().getLong("recommend_int_time", 36 * 60 * 60 * 1000L);
    }

    private static void setRecommendShowTimes(int recommendShowTimes) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("recommend_show_times", recommendShowTimes);
        editor.apply();
    }

    public static int getRecommendShowTimes() {
        return getPrefs().getInt("recommend_show_times", 3);
    }

    /**
     * LockScreenTrigger.showGuide increments this after each prompt and compares it with
     * getRecommendShowTimes.
     */
    public static void setRecommendHasShowTimes(int recommendHasShowTimes) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("recommend_has_show_times", recommendHasShowTimes);
        editor.apply();
    }

    public static int getRecommendHasShowTimes() {
        return getPrefs().getInt("recommend_has_show_times", 0);
    }

    /**
     * Wall-clock milliseconds of the last prompt. With the default of 0, now minus 0 exceeds any
     * gap, so the first prompt is never blocked by the interval.
     */
    public static void setRecommendShowNowTime(long recommendShowTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("recommend_show_nowtime", recommendShowTime);
        editor.apply();
    }

    public static long getRecommendShowNowTime() {
        return getPrefs().getLong("recommend_show_nowtime", 0);
    }

    /**
     * Returns false when the other package is not installed, its preferences cannot be opened, or
     * the flag is absent.
     */
    public static boolean isBatteryGuideOpened() {
        SharedPreferences otherAppPrefs = getOtherAppPrefs("com.shockapi.dxbs", "battery_global_configs_sp");
        if (otherAppPrefs != null) {
            return otherAppPrefs.getBoolean("lock_screen_guide", false);
        }
        return false;
    }

    /**
     * Same lookup as isBatteryGuideOpened, but against a different package and preferences file.
     */
    public static boolean isChargingGuideOpened() {
        SharedPreferences otherAppPrefs = getOtherAppPrefs("com.shockapi.optimizer.duplay", "charging_global_configs_sp");
        if (otherAppPrefs != null) {
            return otherAppPrefs.getBoolean("lock_screen_guide", false);
        }
        return false;
    }

    public static boolean isLockScreenOpened() {
        return getPrefs().getBoolean("lock_screen_opened", false);
    }

    @SuppressLint("WorldReadableFiles")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static SharedPreferences getOtherAppPrefs(String pkgName, String spName) {
        if (PackageUtils.isInstalled(pkgName)) {
            try {
                Context context = CoolerMasterApp.instance.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                // MODE_MULTI_PROCESS makes the preferences reload from disk, so values the other
                // app wrote are picked up.
                return context.getSharedPreferences(spName, Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);
            } catch (Throwable e) {
            }
        }
        return null;
    }

    private static SharedPreferences getPrefs() {
        return AppPrefs.getPrefs();
    }
}
