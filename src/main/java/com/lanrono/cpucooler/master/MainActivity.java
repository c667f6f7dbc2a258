/*
 * Shows the home screen: CPU temperature with a status colour, a live curve, CPU and RAM gauges
 * and a tip banner. onResume starts a five-second usage polling loop on the app Handler,
 * subscribes to BatteryStateMonitor and the curve's temperature callbacks, and reports entry
 * stats. onPause undoes these and queues a curve refresh one second later. A temperature update
 * picks one of three looks: cooled within 45 seconds, CPU state 2 as a warning, or normal. A
 * battery status change switches the tip banner while the lock screen is enabled, and clicks open
 * other screens or log events.
 */
package com.lanrono.cpucooler.master;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.shockapi.lockscreen.LockScreenManager;
import com.lanrono.cpucooler.master.BatteryStateMonitor.BatteryState;
import com.lanrono.cpucooler.master.BatteryStateMonitor.BatteryStateListener;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;
import com.lanrono.cpucooler.master.cpuguard.ui.CommonRippleButton;
import com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardActivity;
import com.lanrono.cpucooler.master.cpuguard.ui.DXPowerPopupActivity;
import com.lanrono.cpucooler.master.cpuguard.ui.MainPageTipView;
import com.lanrono.cpucooler.master.cpuguard.ui.MainTitle;
import com.lanrono.cpucooler.master.cpuguard.ui.NumProgressView;
import com.lanrono.cpucooler.master.cpuguard.ui.RealTimeCurveView;
import com.lanrono.cpucooler.master.lockscreen.LockScreenSettingActivity;
import com.lanrono.cpucooler.master.setting.SettingMenuView;
import com.lanrono.cpucooler.master.utils.CpuInfoUtils;
import com.lanrono.cpucooler.master.utils.FontManager;
import com.lanrono.cpucooler.master.utils.MemoryUtils;
import com.lanrono.cpucooler.master.utils.TemperatureUtils;
import com.lanrono.cpucooler.master.utils.ToastUtils;

public class MainActivity extends DXPowerPopupActivity implements View.OnClickListener, BatteryStateListener,
        RealTimeCurveView.CpuStatusChangeListener {

    /**
     * The guard's state is checked here: 2 selects the warning look and page key, and 3 selects
     * the alternative stat labels and a 0 event value.
     */
    private CpuGuard cpuGuard;

    /**
     * Assigned in onResume, so onPause and the polling loop rely on a resume having happened
     * first.
     */
    private CoolerMasterApp app;

    private TextView tempValueView;

    private TextView tempUnitView;

    private TextView statusView;

    private RealTimeCurveView curveView;

    private CommonRippleButton detectButton;

    private MainPageTipView tipView;

    private SettingMenuView settingMenu;

    private NumProgressView cpuUsageView;

    private NumProgressView ramUsageView;

    /**
     * A second back press within 2000 ms of this time exits.
     */
    private long lastBackPressTime;

    /**
     * Used by onResume, which resets the curve only if the pause lasted more than 500 ms.
     */
    private long pausedAt;

    /**
     * Written by usageUpdateTask and read when the CPU gauge animation ends, so the RAM gauge
     * shows the value from the latest poll.
     */
    private int ramUsagePercent;

    /**
     * Starts as the monitor's stored state in onCreate. It is then compared with, and replaced by,
     * each state passed to onBatteryStateChanged.
     */
    private BatteryState batteryState;

    /**
     * When onAnimationEnd() is called on the CPU gauge's listener, the RAM gauge is set to the
     * latest RAM percent, so the RAM gauge follows the CPU one.
     */
    private AnimatorListenerAdapter cpuUsageListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            if (ramUsageView != null && !Float.isNaN(ramUsagePercent))
                ramUsageView.setProgress(ramUsagePercent);
        }

    };

    /**
     * Posted one second after onPause and cancelled in onResume, so returning within that second
     * skips the refresh.
     */
    private Runnable refreshCurveTask = new Runnable() {

        @Override
        public void run() {
            curveView.refreshCurve();
        }

    };

    private Runnable usageUpdateTask = new Runnable() {

        @Override
        public void run() {
            int cpuUsage = CpuInfoUtils.getUsagePercent();
            int[] memoryInfo = MemoryUtils.getMemoryInfo();
            // 100L makes the product a long so large memory values cannot overflow an int. For
            // example, 1,000,000 and 4,000,000 give 100 - 25 = 75.
            ramUsagePercent = 100 - (int) (memoryInfo[0] * 100L / memoryInfo[1]);

            Logger.log("MainActivity", "cpu usage %d, ram usage %d", cpuUsage, ramUsagePercent);
            if (cpuUsageView != null)
                cpuUsageView.setProgress(cpuUsage);

            // The task reposts itself every five seconds until onPause or onResume cancels it.
            // Setting the CPU gauge starts its animation, whose end updates the RAM gauge.
            app.postTaskDelayed(usageUpdateTask, 1000 * 5);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        cpuGuard = CpuGuard.getInstance();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        batteryState = BatteryStateMonitor.getInstance().getState();
        initViews();
        ((AdView) findViewById(R.id.bannerAds)).loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        app = CoolerMasterApp.instance;
        app.cancelTask(refreshCurveTask);
        // Returning within 500 ms keeps the existing curve, and a longer pause starts it fresh.
        if (System.currentTimeMillis() - pausedAt > 500)
            curveView.resetCurve();

        curveView.setCpuStatusChangeListener(this);

        // update temperature for the first time
        updateTemperature(cpuGuard.getLatestTemp());
        // Cancelling before posting ensures two resumes in a row never leave two polling loops
        // running.
        app.cancelTask(usageUpdateTask);
        app.postTask(usageUpdateTask);
        // Registering immediately replays the monitor's last state into onBatteryStateChanged.
        BatteryStateMonitor.getInstance().addListener(this);

        tipView.refreshState();

        Intent intent = getIntent();
        if (intent != null) {
            // An "mfk" extra equal to "fls" reports activity level 2. Any other value, including a
            // missing extra, reports level 1. A null intent reports nothing.
            String from = intent.getStringExtra("mfk");
            if (from != null && "fls".equals(from))
                StatsReportHelper.reportActivity(2, "\u901a\u77e5\u680f\u8fdb\u5165\u62a52\u7ea7\u6d3b\u8dc3");
            else
                StatsReportHelper.reportActivity(1, "icon\u8fdb\u5165\u62a51\u7ea7\u6d3b\u8dc3");
        }

        // State 2 is the banner that opens lock-screen settings when clicked, so its impression is
        // logged here.
        if (tipView.getState() == 2) {
            StatsReportHelper.reportNumber("mpsstc", "mpsstd", 1);
            FirebaseAnalytics.getInstance(this).logEvent("scrsaver_textbanner_show", null);
        }

        Bundle bundle = new Bundle();
        // The value is 0 when the guard state is 3 and 1 otherwise, the same rule used for the
        // button-click event.
        bundle.putInt("value", cpuGuard.getState() == 3 ? 0 : 1);
        FirebaseAnalytics.getInstance(this).logEvent("homepage_show", bundle);
    }

    @Override
    protected String getPageKey() {
        if (cpuGuard.getState() == 2)
            return "mpda";
        else
            return "mpdn";
    }

    private void initViews() {
        MainTitle title = (MainTitle) findViewById(R.id.main_title);
        title.setRightButtonIcon(R.drawable.title_bar_button_info);
        title.setRightButtonOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettingMenu();
            }
        });
        title.setTitleTextNoLeft(R.string.app_name);

        settingMenu = (SettingMenuView) findViewById(R.id.setting_menu);

        curveView = (RealTimeCurveView) findViewById(R.id.real_time_curve);
        tipView = (MainPageTipView) findViewById(R.id.main_page_tip);
        tempValueView = (TextView) findViewById(R.id.cpu_temp_value);
        tempUnitView = (TextView) findViewById(R.id.cpu_temp_unit_value);
        statusView = (TextView) findViewById(R.id.cpu_status_des);
        detectButton = (CommonRippleButton) findViewById(R.id.btn_detect_overheating);

        detectButton.setTypeface(FontManager.getInstance(this).getMediumFont());
        cpuUsageView = (NumProgressView) findViewById(R.id.cpu_usage_npv);
        cpuUsageView.setDescriptionText(R.string.main_page_cpu_usage_desc);
        cpuUsageView.setAnimatorListener(cpuUsageListener);

        ramUsageView = (NumProgressView) findViewById(R.id.ram_usage_npv);
        ramUsageView.setDescriptionText(R.string.main_page_ram_usage_desc);

        curveView.setOnClickListener(this);
        tipView.setOnClickListener(this);
        detectButton.setOnClickListener(this);
        cpuUsageView.setOnClickListener(this);
        ramUsageView.setOnClickListener(this);
    }

    private void openSettingMenu() {
        settingMenu.setVisibility(View.VISIBLE);

        StatsReportHelper.reportNumber("setc", "smsh", 1);
        FirebaseAnalytics.getInstance(this).logEvent("overflow", null);
    }

    @Override
    public void onBackPressed() {
        // An open settings menu is closed first. Otherwise the first press shows a toast and
        // starts a 2000 ms window, and a press inside that window exits. A press after it shows
        // the toast again.
        if (settingMenu.getVisibility() == View.VISIBLE) {
            settingMenu.setVisibility(View.GONE);
        } else {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime > 2000) {
                lastBackPressTime = now;
                ToastUtils.showToast(this, R.string.tap_again_to_exit);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == detectButton) {
            Intent intent = new Intent(this, CpuGuardActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task, so CpuGuardActivity
            // becomes its root and this screen no longer sits beneath it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fr", "fm");
            startActivity(intent);

            StatsReportHelper.reportNumber("mpcc",
                    cpuGuard.getState() == 3 ? "mpccbn" : "mpccba", 1);

            Bundle bundle = new Bundle();
            bundle.putInt("value", cpuGuard.getState() == 3 ? 0 : 1);
            FirebaseAnalytics.getInstance(this).logEvent("homepage_button_click", bundle);
        } else if (v == tipView) {
            Logger.log("MainActivity", "mTipView clicked: state=%d", tipView.getState());
            if (tipView.getState() == 2) {

                startActivity(new Intent(this, LockScreenSettingActivity.class));

                StatsReportHelper.reportNumber("mpsstc", "mpsstcl", 1);
                FirebaseAnalytics.getInstance(this).logEvent("scrsaver_textbanner_click", null);
            }
        } else if (v == curveView) {
            StatsReportHelper.reportNumber("mpcc", "mpccc", 1);
            FirebaseAnalytics.getInstance(this).logEvent("homepage_chart_click", null);
        } else if (v == cpuUsageView) {
            StatsReportHelper.reportNumber("mpcc", "mpccuc", 1);
            FirebaseAnalytics.getInstance(this).logEvent("homepage_cpu_click", null);
        } else if (v == ramUsageView) {
            StatsReportHelper.reportNumber("mpcc", "mpcruc", 1);
            FirebaseAnalytics.getInstance(this).logEvent("homepage_ram_click", null);
        }
    }

    @Override
    public void onCpuTemperatureChanged(double temperature) {
        updateTemperature(temperature);
    }

    private void updateTemperature(double temperature) {
        // The formatter receives tenths of a degree, for example 42.37 becomes 423. It returns the
        // value text and the unit text as two elements.
        String[] strs = TemperatureUtils.formatTemperature(this, (int) (temperature * 10));
        tempValueView.setText(strs[0]);
        tempUnitView.setText(strs[1]);

        int cpuState = cpuGuard.getState();
        // A cooling run within the last 45,000 ms takes priority over the warning state. A stored
        // cool time in the future gives a negative difference and falls through to the other
        // cases.
        long sinceDetect = System.currentTimeMillis() - AppSettings.getLastCoolTime();
        if (sinceDetect > 0 && sinceDetect <= 1000 * 45L) {
            // detected within the last 45 seconds

            tempValueView.setTextColor(getResources().getColor(R.color.white));
            tempUnitView.setTextColor(getResources().getColor(R.color.white));
            statusView.setTextColor(getResources().getColor(R.color.white));

            statusView.setText(getResources().getString(R.string.cpu_main_protect_des));
            detectButton.setText(R.string.main_page_detect_overheating_btn);
            detectButton.setTextColor(getResources().getColor(R.color.main_page_detect_overheating_btn_text_color_blue));
        } else if (2 == cpuState) {

            tempValueView.setTextColor(getResources().getColor(R.color.main_page_warning_red));
            tempUnitView.setTextColor(getResources().getColor(R.color.main_page_warning_red));
            statusView.setTextColor(getResources().getColor(R.color.main_page_warning_red));

            statusView.setText(getResources().getString(R.string.cpu_main_unnormal_des));
            detectButton.setText(R.string.cpu_guard_dialog_right_btn);
            detectButton.setTextColor(getResources().getColor(R.color.main_page_warning_red));
        } else {

            tempValueView.setTextColor(getResources().getColor(R.color.white));
            tempUnitView.setTextColor(getResources().getColor(R.color.white));
            statusView.setTextColor(getResources().getColor(R.color.white));

            statusView.setText(getResources().getString(R.string.cpu_main_normal_des));
            detectButton.setText(R.string.main_page_detect_overheating_btn);
            detectButton.setTextColor(getResources().getColor(R.color.main_page_detect_overheating_btn_text_color_blue));
        }
    }

    @Override
    public void onBatteryStateChanged(BatteryState state) {
        // Only a change in status matters here. Charging sets the banner to state 1 and any other
        // status sets it to 3, and only while the lock screen is enabled. Level-only changes still
        // update batteryState.
        if (batteryState.status != state.status) {
            Logger.log("MainActivity", "battery state changed: %d -> %d", batteryState.status, state.status);
            if (LockScreenManager.getInstance(this).isEnabled()) {
                if (state.status == BatteryManager.BATTERY_STATUS_CHARGING)
                    tipView.setState(1);
                else
                    tipView.setState(3);
            }

        }
        batteryState = state;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each step undoes its counterpart in onResume, and the saved time lets onResume decide
        // whether to reset the curve.
        pausedAt = System.currentTimeMillis();
        app.postTaskDelayed(refreshCurveTask, 1000);
        curveView.setCpuStatusChangeListener(null);
        app.cancelTask(usageUpdateTask);
        BatteryStateMonitor.getInstance().removeListener(this);
    }

}
