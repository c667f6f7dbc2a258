/*
 * Runs the CPU temperature check screen: each resume may start a scan with pulsing lights and a
 * background colour chosen from the guard's state, and the activity registers as the guard's
 * callback once the scan view is laid out. Results appear only after both the scan animation has
 * ended and the guard has called onResult, because showResult acts on its second call. If no apps
 * came back, it jumps to the finish page; otherwise it fades in the temperature, the description,
 * the path and a checkable app list whose checked count enables the cool down button. Tapping that
 * button reports the selection, fades the list and opens the finish page, then asks the guard to
 * kill the checked apps and stop monitoring. A notification tap arriving through onNewIntent
 * resets the scan flags so that the next resume scans again.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.card.CardAdController;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;
import com.lanrono.cpucooler.master.setting.SettingMenuView;
import com.lanrono.cpucooler.master.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the guard's GuardCallback and as the click listener of the cool down button.
 */
public class CpuGuardActivity extends DXPowerPopupActivity implements View.OnClickListener, CpuGuard.GuardCallback {


    /**
     * True from the start of a scan until its animation ends; while set, the back key is refused
     * and the title back button is disabled.
     */
    private boolean scanning = false;
    /**
     * Makes startScan run once per scan; onNewIntent clears it so that a notification tap scans
     * again.
     */
    private boolean scanStarted;

    private CpuGuardSlideLayout allContent;
    private LinearLayout scanViewContent;

    private View light1;
    private View light2;

    private CPUPathView pathView;

    private CommonRippleButton coolDownButton;

    private TextView tempText;

    private TextView tempUnit;

    private TextView tempDes;

    private ListView cpuList;

    private GradientView gradientView;

    private int fromSource;

    private MainTitle titleBar;

    private SettingMenuView settingMenu;

    private CpuGuardAdapter adapter;

    /**
     * Latest verdict from onResult, true until a result arrives; it picks the texts, path state
     * and history, and the flags sent to the finish page and to stats.
     */
    private boolean normal = true;

    /**
     * Set when an empty result arrives while paused, so that onResume opens the result page
     * instead.
     */
    private boolean pendingFinish = false;

    /**
     * True between onPause and onResume; showResult defers, and openFinishPage skips, navigation
     * while it is set.
     */
    private boolean paused;

    /**
     * Join flag for showResult: the first of its two callers (scan animation end, guard result)
     * only sets it, and the second does the work.
     */
    private boolean initialized = false;

    /**
     * Stays true until the result content has faded in, which keeps reportDetailsShown silent
     * before any details are visible.
     */
    private boolean statsPending = true;

    private View scanText;

    /**
     * Celsius setting seen at the last resume, compared in onResume.
     */
    private boolean lastCelsius;

    /**
     * Level from the guard for the current verdict, formatted by animateTemperature; before any
     * result it is still 0.
     */
    private int tempLevel;

    private CpuGuard cpuGuard;

    /**
     * Apps delivered by onResult; an empty list sends the user straight to the result page.
     */
    private List<CpuGuard.AppEntry> appEntries = new ArrayList<>();

    /**
     * Atomic latch so that the cool down action runs at most once per activity instance.
     */
    private AtomicBoolean clicked = new AtomicBoolean(false);

    /**
     * Animator sets started by pulseView, all cancelled together by hideLights.
     */
    private List<Animator> pulses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpu_guard_activity);

        cpuGuard = CpuGuard.getInstance();
        initViews();

        // Starts empty; real entries are set only after the result fade ends.
        adapter = new CpuGuardAdapter(this, new ArrayList<CpuGuard.AppEntry>());
        cpuList.setAdapter(adapter);
        adapter.setChangeListener(new CpuGuardAdapter.ChangeListener() {
            @Override
            public void onChanged() {
                // Enable the cool down button only while some app is checked
                updateCoolDownButton(countChecked());
            }
        });

        // Guard state 4 skips the scan view: the result page opens with status 33 and this
        // activity is finished.
        final int state = cpuGuard.getState();
        if (state == 4) {
            CardAdController.canFillPage(PageKey.CPU_TEMP);
            openResultPage(33);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        // A From extra of 1 is treated as a notification launch, which changes stats, the Firebase
        // source labels and the extras sent to the finish page.
        fromSource = getIntent().getIntExtra("From", 0);
        if (fromSource == 1) {
            reportNotificationTap();
        }

        StatsReportHelper.flush();

        AdView adView = (AdView) findViewById(R.id.bannerAds);
        initAds();
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    private void initAds() {
    }

    private void startScan() {
        // onResume calls this on every resume, so the flag limits it to once per scan.
        if (scanStarted) {
            return;
        }
        scanStarted = true;

        StatsReportHelper.reportNumber("cgc", "cgss", 1);
        FirebaseAnalytics.getInstance(this).logEvent("cpu_scan", null);

        // The scan view fills the scan container; its animation end is one of the two events
        // showResult waits for.
        final CoolDownScanView scanView = new CoolDownScanView(getApplicationContext(), null);
        scanViewContent.addView(scanView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scanning = true;
        titleBar.setLeftButtonEnable(false);

        // Posting waits until the scan view is laid out; both the animation-end listener and the
        // guard listener are added in that same step.
        scanView.post(new Runnable() {
            @Override
            public void run() {
                scanView.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showResult();
                        scanning = false;
                        titleBar.setLeftButtonEnable(true);
                    }
                });
                cpuGuard.addListener(CpuGuardActivity.this);
            }
        });

        // Pulses run only on Honeycomb and later; light2 starts 200 ms after light1, so the two
        // rings are offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            long delay = 0;
            pulseView(light1, delay);
            delay += 200;
            pulseView(light2, delay);
        }

        // Guard state 2 turns the background red over 4000 ms and is counted separately; any other
        // state fades to green.
        int state = cpuGuard.getState();
        if (state == 2) {
            gradientView.setColor(GradientView.ColorType.RED, 4000);
            StatsReportHelper.reportNumber("cgc", "cguns", 1);
        } else {
            gradientView.setColor(GradientView.ColorType.GREEN, 4000);
        }
    }

    /**
     * Loops until hideLights: each 2000 ms cycle fades the view in and out while scaling it from
     * 0.5x to 3x.
     */
    private void pulseView(View target, long offset) {
        target.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", 0, 1.0f, 0);
        alpha.setRepeatMode(ValueAnimator.RESTART);
        alpha.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", 0.5f, 3.0f);
        scaleX.setRepeatMode(ValueAnimator.RESTART);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", 0.5f, 3.0f);
        scaleY.setRepeatMode(ValueAnimator.RESTART);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);

        set.playTogether(alpha, scaleX, scaleY);
        set.setDuration(2000);
        set.setStartDelay(offset);
        set.start();
        pulses.add(set);
    }

    /**
     * Counts the entries the user has ticked; an empty list gives 0, which disables the button.
     */
    private int countChecked() {
        int checkedCount = 0;
        List<CpuGuard.AppEntry> entries = adapter.getItems();
        if (!entries.isEmpty()) {
            for (CpuGuard.AppEntry item : entries) {
                if (item.checked) {
                    checkedCount++;
                }
            }
        }
        return checkedCount;
    }

    @Override
    public void onResult(boolean normal, List<CpuGuard.AppEntry> entries) {
        this.normal = normal;

        logMessage("current stats is normal ==" + this.normal);

        this.appEntries = entries;
        showResult();
    }

    /**
     * Cancels every pulse set and hides both light views; onDestroy also calls it.
     */
    private void hideLights() {
        for (Animator pulse : pulses) {
            pulse.cancel();
        }
        light1.clearAnimation();
        light2.clearAnimation();
        light1.setVisibility(View.GONE);
        light2.setVisibility(View.GONE);
    }

    private void showResult() {
        // The first call only arms the flag, and the later of scan end and onResult continues.
        // Example: the scan ends at 3 s and the result arrives at 5 s, so the result shows at 5 s.
        if (!initialized) {
            initialized = true;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hideLights();
        }

        // With no apps there is nothing to list: when visible it jumps to the result page with
        // status 34; when paused it sets pendingFinish for onResume and still runs the fade below.
        if (appEntries.isEmpty()) {
            if (!paused) {
                openResultPage(34);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                pendingFinish = false;
                return;
            } else {
                pendingFinish = true;
            }
        }

        // Start the final animations
        AnimationHelper.startFadeSequence(scanViewContent, allContent, 300, new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                scanText.setVisibility(View.INVISIBLE);

                // History for the current verdict goes to the path view as the fade starts.
                CpuGuard.TempHistory tempHistory = cpuGuard.getHistory(normal);
                pathView.setTempHistory(tempHistory);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);

                // From here on, onResume reports a details view on each resume.
                statsPending = false;

                allContent.resetSlide();
                // Drops the finished scan view, so a later rescan adds a fresh one.
                scanViewContent.removeAllViews();
                scanViewContent.setVisibility(View.GONE);
                coolDownButton.setVisibility(View.VISIBLE);
                coolDownButton.startAnimation(AnimationUtils.loadAnimation(
                        CpuGuardActivity.this, R.anim.cpu_scan_btn_anim));
                // The list is filled only once the scan content is gone.
                adapter.setItems(appEntries);

                // Get temperature level, then display numeric value
                tempLevel = cpuGuard.getTempLevel(normal);
                animateTemperature();

                // Report as cgs (details shown)
                reportDetailsShown();

                if (normal) {
                    tempDes.setText(getString(R.string.cpu_guard_temp_normal_des));
                    coolDownButton.setText(R.string.cpu_guard_btn_clean_apps);
                } else {
                    tempDes.setText(getString(R.string.cpu_guard_temp_abnormal_des));
                    coolDownButton.setText(R.string.cpu_guard_dialog_right_btn);
                }

                CPUPathView.PathState state = normal ? CPUPathView.PathState.NORMAL : CPUPathView.PathState.ABNORMAL;
                pathView.setPathState(state);
            }
        });
    }

    private void animateTemperature() {
        // formatTemperature returns the value as text in slot 0 and its unit in slot 1; slot 0
        // must parse as a number.
        final String[] tempAndUnit = TemperatureUtils.formatTemperature(this, tempLevel);
        final Double temp = Double.valueOf(tempAndUnit[0]);

        Logger.info("CpuGuardActivity",
                "isNormal == %s, temp at temperature curve (has deal) == %s", normal, temp);
        // Counts the display up from 0 to temp over 1200 ms, slowing towards the end.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = ((Float) animation.getAnimatedValue()) * temp;
                // Rounds down to one decimal instead of rounding to nearest: fraction 0.37 of 45.6
                // gives 16.872, floor(168.72) is 168, and 16.8 is shown.
                value = Math.floor(value * 10) / 10.0f; // One decimal

                tempText.setText(String.valueOf(value));
            }
        });
        animator.start();
        // The unit appears at once while the number counts up.
        tempUnit.setVisibility(View.VISIBLE);
        tempUnit.setText(tempAndUnit[1]);
    }

    /**
     * Looks up every view the other methods use, so it must run before them; onCreate calls it
     * right after setContentView.
     */
    private void initViews() {
        allContent = (CpuGuardSlideLayout) findViewById(R.id.cpu_all_content);
        scanViewContent = (LinearLayout) findViewById(R.id.scan_view_content);
        scanText = findViewById(R.id.cpu_scan_text);

        titleBar = (MainTitle) findViewById(R.id.main_title);
        titleBar.setLeftButtonIcon(R.drawable.ic_title_back_two_state);
        // The title back button goes through onBackPressed, so it follows the same menu and
        // scanning rules.
        titleBar.setLeftButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleBar.setRightButtonIcon(R.drawable.title_bar_button_info);
        titleBar.setTitleText(R.string.app_name);
        titleBar.setRightButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingMenu();
            }
        });

        cpuList = (ListView) findViewById(R.id.cpu_list);
        coolDownButton = (CommonRippleButton) findViewById(R.id.btn_cool_down);
        coolDownButton.setOnClickListener(this);
        tempText = (TextView) findViewById(R.id.cpu_temp);
        tempUnit = (TextView) findViewById(R.id.cpu_temp_unit);
        tempDes = (TextView) findViewById(R.id.cpu_temp_des);
        pathView = (CPUPathView) findViewById(R.id.cpu_path_view);
        gradientView = (GradientView) findViewById(R.id.gradient_view);
        settingMenu = (SettingMenuView) findViewById(R.id.setting_menu);

        light1 = findViewById(R.id.view_light1);
        light2 = findViewById(R.id.view_light2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a notification tap restarts: clearing scanStarted and initialized lets the
        // following onResume run startScan and makes showResult wait for both triggers again.
        fromSource = intent.getIntExtra("From", 0);
        if (fromSource == 1) {
            // Show slide page
            scanStarted = false;
            allContent.showSlide();
            scanViewContent.setVisibility(View.VISIBLE);
            initialized = false;

            reportNotificationTap();
        }
    }

    /**
     * Cancels the guard notification and reports how long it stayed up in whole minutes: 150000 ms
     * since the last notification time becomes 2 by integer division.
     */
    private void reportNotificationTap() {
        JSONObject json = new JSONObject();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(CpuGuardNotification.NOTIFICATION_ID);

            long diff = System.currentTimeMillis() - AppPrefs.getLastNotificationTime();
            diff = diff / (60 * 1000);
            json.put("cgnkt", diff);
            Logger.debug("CpuGuardActivity", "notifa_keepTime:" + diff);
            StatsReportHelper.reportJson("cgnck", json);
        } catch (JSONException ignore) {
        }
        StatsReportHelper.reportNumber("cgc", "cgncv", 1);

        FirebaseAnalytics.getInstance(this).logEvent("notification_heat_tap", null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CpuGuardUiController.getInstance().onPageResumed();

        // Silent until the first result has faded in, then reports on each later resume.
        reportDetailsShown();

        if (fromSource == 1) {
            StatsReportHelper.reportActivity(2, "\u901a\u77e5\u680f\u8fdb\u5165\u62a52\u7ea7\u6d3b\u8dc3");
        }

        // Does nothing unless scanStarted is clear, so this starts the first scan and any rescan
        // requested by onNewIntent.
        startScan();

        // When the setting changed since the last resume, the path and the temperature text are
        // redrawn. lastCelsius starts false, so a true setting also triggers this on the first
        // resume.
        if (lastCelsius != AppSettings.isCelsius()) {
            lastCelsius = AppSettings.isCelsius();
            pathView.invalidate();
            animateTemperature();
        }

        // Must be cleared here because showResult and openFinishPage check it.
        paused = false;

        // Completes the deferred empty-result case from showResult.
        if (pendingFinish) {
            openResultPage(34);
            pendingFinish = false;
        }

        CardAdController.canFillPage(PageKey.CPU_TEMP);
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onClick(View v) {
        if (v == coolDownButton) {
            // Prevent cooling down twice
            if (!clicked.getAndSet(true)) {
                // The button is hidden at once, and clicked stays set, so the action cannot run
                // again on this instance.
                coolDownButton.setVisibility(View.GONE);

                try {
                    JSONObject json = new JSONObject();
                    json.put("cgasin", normal);
                    json.put("cgasf", fromSource);

                    List<CpuGuard.AppEntry> items = adapter.getItems();
                    JSONArray array = new JSONArray();
                    // Tally by checked flag (row 0 unchecked, row 1 checked) and by grade 1 to 5;
                    // a grade outside that range has no slot.
                    int[][] counts = new int[2][5];
                    for (CpuGuard.AppEntry item : items) {
                        counts[item.checked ? 1 : 0][item.grade - 1]++;
                    }
                    // Only non-zero cells are reported, unchecked first and then by ascending
                    // grade: three unchecked grade-2 apps and one checked grade-5 app give two
                    // objects, (false, 2, 3) then (true, 5, 1).
                    for (int i = 0; i < counts.length; i++) {
                        for (int j = 0; j < counts[i].length; j++) {
                            if (counts[i][j] != 0) {
                                JSONObject o = new JSONObject();
                                o.put("cgasch", i == 1);
                                o.put("cgasl", j + 1);
                                o.put("cgasco", counts[i][j]);
                                array.put(o);
                            }
                        }
                    }
                    json.put("cgas", array);

                    StatsReportHelper.reportJson("cgasc", json);
                } catch (JSONException e) {
                    Logger.logError("CpuGuardActivity", e);
                }

                // Send to firebase
                Bundle params = new Bundle();
                params.putString("item_category", normal ? "state_normal" : "state_abnormal");
                params.putString("content_type", fromSource == 1 ? "source_notification" : "source_other");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("cool_down", params);
                firebaseAnalytics.logEvent(normal ? "cool_down_normal" : "cool_down_abnormal", null);
                firebaseAnalytics.logEvent(fromSource == 1 ? "cool_down_notify" : "cool_down_icon", null);

                finishCoolDown();
            }
        }
    }

    /**
     * Cool down apps and finish this page
     */
    private void finishCoolDown() {
        // Captures the checked entries before the list is narrowed to them; their count becomes
        // the kill count.
        final List<CpuGuard.AppEntry> checkedItems = adapter.getCheckedItems();
        adapter.setItems(checkedItems);
        // Waits 300 ms after narrowing, then fades the list and opens the finish page when the
        // fade ends.
        cpuList.postDelayed(new Runnable() {
            @Override
            public void run() {
                ListAnimationHelper.fadeList(CpuGuardActivity.this, cpuList, 100, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        openFinishPage(checkedItems.size());
                    }
                });
            }
        }, 300);
    }

    private void openFinishPage(int killCount) {
        // Does nothing while paused; otherwise it records the cool time, opens the finish page
        // with status 35 and the kill count, then kills the adapter's checked items and stops
        // monitoring.
        if (!paused) {
            AppSettings.setLastCoolTime(System.currentTimeMillis());
            Intent finish = new Intent(this, CPUGuardFinishActivity.class);
            finish.putExtra("cpu_guard_temp_status", 35);
            finish.putExtra("cpu_guard_is_normal", normal);
            finish.putExtra("finish_activity_from", fromSource);
            finish.putExtra("fr", "fm");
            finish.putExtra("cpu_guard_kill_apps_cnt", killCount);
            startActivity(finish);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            cpuGuard.killApps(adapter.getCheckedItems());
            cpuGuard.stopMonitoring();
        }
    }

    private void updateCoolDownButton(int checkedCount) {
        // Any positive count enables the button at full opacity; zero disables it and dims it to
        // 40% alpha.
        if (checkedCount > 0) {
            coolDownButton.setEnabled(true);
            ViewHelper.setAlpha(coolDownButton, 1.0F);
        } else {
            coolDownButton.setEnabled(false);
            ViewHelper.setAlpha(coolDownButton, 0.40F);
        }
    }

    /**
     * Opens the finish page with the given status and finishes this one; unlike openFinishPage it
     * sends no kill count and leaves the transition to the caller.
     */
    private void openResultPage(int tempStatus) {
        Intent finish = new Intent(this, CPUGuardFinishActivity.class);
        finish.putExtra("cpu_guard_temp_status", tempStatus);
        finish.putExtra("cpu_guard_is_normal", normal);
        finish.putExtra("finish_activity_from", fromSource);
        finish.putExtra("fr", "fm");
        startActivity(finish);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pathView.release();
        // Clears the listeners so the adapter and the guard no longer call into this closed
        // screen, and stops the scan's pulses.
        adapter.setChangeListener(null);
        cpuGuard.removeListener(this);
        hideLights();
    }

    @Override
    public void onBackPressed() {
        // Checked in order: an open settings menu closes first, a running scan blocks back, and
        // otherwise the page closes.
        if (settingMenu.getVisibility() == View.VISIBLE) {
            settingMenu.setVisibility(View.GONE);
        } else if (scanning) {
            Logger.info("CpuGuardActivity", "Is scanning, refuse to back");
        } else {
            Intent intent = getIntent();
            // A launch carrying fr set to fm reopens MainActivity before finishing.
            if (intent != null && "fm".equals(intent.getStringExtra("fr"))) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }

    /**
     * Shows the overlay menu that onBackPressed hides first, and counts the open in stats and
     * Firebase.
     */
    public void openSettingMenu() {
        settingMenu.setVisibility(View.VISIBLE);
        StatsReportHelper.reportNumber("setc", "smsh", 1);

        FirebaseAnalytics.getInstance(this).logEvent("overflow", null);
    }

    @Override
    protected String getPageKey() {
        return "cgasv";
    }

    /**
     * Reports the verdict and source as a details view to both stats and Firebase, but only once
     * the result fade has cleared statsPending.
     */
    private void reportDetailsShown() {
        if (!statsPending) {
            JSONObject json = new JSONObject();
            try {
                json.put("cgsin", normal);
                json.put("cgsf", fromSource);
                StatsReportHelper.reportJson("cgsc", json);
            } catch (JSONException e) {
                Logger.logError("CpuGuardActivity", e);
            }

            // Send to firebase
            Bundle params = new Bundle();
            params.putString("item_category", normal ? "state_normal" : "state_abnormal");
            params.putString("content_type", fromSource == 1 ? "source_notification" : "source_other");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("temperature_details", params);
            firebaseAnalytics.logEvent(normal ? "temperature_details_normal" : "temperature_details_abnormal", null);
            firebaseAnalytics.logEvent(fromSource == 1 ? "temperature_details_from_notify" : "temperature_details_from_icon", null);
        }
    }

    private void logMessage(String message) {
        Logger.info("CpuGuardActivity", message);
    }
}
