/*
 * Decides when to prompt the user to turn on the lock screen, and shows the prompt. Once register
 * adds it as a battery-state listener, every battery update runs shouldShow, which chains checks
 * on charging and charge level, remote settings and counters in LockScreenPrefs, install time, and
 * lock-screen state from LockScreenManager and two other apps. When every check passes, showGuide
 * posts a notification above Lollipop or opens LockScreenGuideActivity otherwise. It then bumps
 * the stored show count and timestamp, which throttles later updates.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.shockapi.lockscreen.LockScreenManager;
import com.shockapi.lockscreen.monitor.ScreenMonitor;
import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.BatteryStateMonitor;
import com.lanrono.cpucooler.master.CoolerMasterApp;

public class LockScreenTrigger implements BatteryStateMonitor.BatteryStateListener {

    private static LockScreenTrigger instance;

    /**
     * Uses the application context so the singleton does not hold an Activity.
     * CoolerMasterApp.instance must already be set when getInstance is first called.
     */
    private Context appContext = CoolerMasterApp.instance.getApplicationContext();

    private LockScreenTrigger() {
    }

    public static LockScreenTrigger getInstance() {
        if (instance == null) {
            synchronized (LockScreenTrigger.class) {
                if (instance == null) {
                    instance = new LockScreenTrigger();
                }
            }
        }
        return instance;
    }

    public void register() {
        BatteryStateMonitor.getInstance().addListener(this);
    }

    public void unregister() {
        BatteryStateMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onBatteryStateChanged(BatteryStateMonitor.BatteryState state) {
        if (shouldShow(state)) {
            showGuide();
        }
    }

    // 显示屏保推荐的条件：
    // 1、推荐开关处于开启状态，且当前还未开启屏保，且已过新安装保护期；
    // 2、已经展示给用户的次数 小于 后台配置给手机推荐展示的次数；
    // 3、距上次展示该推荐的时间已经超过配置的间隔时间；
    // 4、当前正在充电状态，且电量不超过89
    private boolean shouldShow(BatteryStateMonitor.BatteryState state) {
        if (state == null) {
            return false;
        }

        // Readings outside 0 to 100 are rejected.
        if (state.percent < 0 || state.percent > 100) {
            return false;
        }

        if (state.plugged == 0) {
            return false;
        }

        // At 90% the prompt is skipped, while at 89% the checks continue.
        if (state.percent > 89) {
            return false;
        }

        if (!LockScreenPrefs.getRecommendSwitch()) {
            return false;
        }

        final long now = System.currentTimeMillis();

        long firstInstallTime = AppSettings.getInstallTime();
        // With the 8 h default, an app installed 5 h ago is blocked (5 < 8). An install time in
        // the future, such as after a clock change, skips the protection instead of blocking
        // forever.
        if (firstInstallTime <= now && now - firstInstallTime < LockScreenPrefs.getRecommendNewProTime()) {
            return false;
        }

        int hasShownTimes = LockScreenPrefs.getRecommendHasShowTimes();
        int showTimesLimit = LockScreenPrefs.getRecommendShowTimes();
        // With the default limit of 3 and 3 prompts already shown, no further prompt appears.
        if (hasShownTimes >= showTimesLimit) {
            return false;
        }

        final long shownNowTime = LockScreenPrefs.getRecommendShowNowTime();
        final long gapTime = LockScreenPrefs.getRecommendGapTime();
        // With the 36 h default, a prompt shown 20 h ago blocks and one shown 40 h ago passes. A
        // last-show time after now does not block.
        if (shownNowTime <= now && now - shownNowTime < gapTime) {
            return false;
        }

        if (LockScreenPrefs.isLockScreenOpened()) {
            return false;
        }

        // Any earlier opening, or an earlier close by the user, stops the recommendation for good.
        if (LockScreenManager.getInstance(appContext).isOpenedBefore() || LockScreenManager.getInstance(appContext).isClosedByUser()) {
            return false;
        }

        // 优化和充电应用已经提示开启了
        if (LockScreenPrefs.isBatteryGuideOpened() || LockScreenPrefs.isChargingGuideOpened()) {
            return false;
        }

        return true;
    }

    private void showGuide() {
        // API 22 and above get the notification; API 21 and below get the dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            LockScreenNotifier.show(appContext);
        } else {
            // Returning here, before the counters update, means a blocked dialog neither uses up a
            // show nor restarts the gap.
            if (!ScreenMonitor.canShowGuide(appContext)) {
                return;
            }
            Intent dialog = new Intent(appContext, LockScreenGuideActivity.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(dialog);
        }
        // Runs after either branch shows something, so both the notification and the dialog count
        // toward the limit and restart the interval.
        LockScreenPrefs.setRecommendHasShowTimes(LockScreenPrefs.getRecommendHasShowTimes() + 1);
        LockScreenPrefs.setRecommendShowNowTime(System.currentTimeMillis());
    }
}
