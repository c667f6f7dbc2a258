/*
 * Runs a one-time startup sequence for the process. It sets up SDKs and stats, ads and lock-screen
 * cards, restores preferences, sets a twelve-hour alive alarm, starts battery monitoring and
 * fetches deferred Facebook app-link data. It exposes a static instance that other classes read, a
 * Handler for posting and cancelling tasks, and a cache holding one AdLoader per pid.
 * Battery-changed broadcasts go through onBatteryChanged into CpuProcessor, CpuDataCollection and
 * BatteryStateMonitor. The first-launch flag is read before any init step runs and is then passed
 * to initAppState.
 */
package com.lanrono.cpucooler.master;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.shock1.code.resultcard.ResultCardManager;
import com.shockad.base.AdLoader;
import com.shockad.base.DuAdNetwork;
import com.shockapi.library.notify.NotifySdk;
import com.shockapi.lockscreen.LockScreenManager;
import com.shockapi.lockscreen.card.LockScreenCard;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection;
import com.lanrono.cpucooler.master.cpuguard.CpuProcessor;
import com.lanrono.cpucooler.master.lockscreen.BatteryLockScreenCard;
import com.lanrono.cpucooler.master.lockscreen.CpuStateLockScreenCard;
import com.lanrono.cpucooler.master.lockscreen.LockScreenCardProvider;
import com.lanrono.cpucooler.master.lockscreen.LockScreenTrigger;
import com.lanrono.cpucooler.master.lockscreen.TemperatureLockScreenCard;
import com.lanrono.cpucooler.master.utils.ConnectionUtils;
import com.lanrono.cpucooler.master.utils.DeviceUtils;
import com.lanrono.cpucooler.master.utils.NativeAdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoolerMasterApp extends Application {

    /**
     * Set in onCreate. BatteryStateMonitor's constructor and getAdInstance read it, so they depend
     * on onCreate having run first.
     */
    public static CoolerMasterApp instance;

    /**
     * Keyed by pid, with entries created on first request and never removed.
     */
    private static HashMap<Integer, AdLoader> adCache = new HashMap<Integer, AdLoader>();

    /**
     * Created when the Application object is constructed and bound to that thread's looper.
     * postTask, postTaskDelayed and cancelTask all work on this one queue, so cancelTask can
     * remove only runnables posted through it.
     */
    private final Handler handler = new Handler();

    public void postTask(Runnable task) {
        handler.post(task);
    }

    public void postTaskDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void cancelTask(Runnable task) {
        handler.removeCallbacks(task);
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }

    };

    @Override
    public void onCreate() {
       // Below Honeycomb, this loads the AsyncTask class up front so its static initialisation
       // happens on the thread running onCreate. A ClassNotFoundException is ignored.
       if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
            }
        }

        super.onCreate();
        // The whole init sequence runs only while the static instance is still unset.
        if (instance == null) {
            instance = this;

            // Read before any init step, so initAppState receives the flag as it stood when the
            // process started.
            boolean isFirstLaunch = AppSettings.isFirstLaunch();
            initSdks();
            initAdsAndLockScreen();
            initAppState(isFirstLaunch);
            registerAliveAlarm();
            registerBatteryReceiver();
            fetchFacebookId();
            // Stored only when no time exists yet (zero or less), so later launches keep the first
            // value.
            if (AppSettings.getFirstLaunchTime() <= 0)
                AppSettings.saveFirstLaunchTime();
        }
    }

    void initSdks() {
        // Reports action code 0 and flushes it before the other SDKs start.
        StatsReportHelper.reportActionCode(0);
        StatsReportHelper.flush();
        StartupHelper.init(this);
        FirebaseAnalytics.getInstance(this);

        startService(new Intent(this, DuSaveLiteService.class));
    }

    /**
     * Setup runs in this order: the notify SDK config, the ad network, result cards with the
     * second pid, the Facebook SDK where DeviceUtils allows it, and then the lock-screen cards
     * (CPU, battery, temperature). The lock-screen trigger is registered last and unregistered in
     * onTerminate.
     */
    void initAdsAndLockScreen() {
        NotifySdk.Configuration configuration = new NotifySdk.Configuration();
        configuration.context = getApplicationContext();
        configuration.disableFacebookCard = false;
        configuration.uBaseEvent = "others";
        configuration.environment = "prod";
        NotifySdk.init(configuration);

        DuAdNetwork.init(this, NativeAdConfig.configJson);
        DuAdNetwork.setEnvironment("prod");
        DuAdNetwork.setEnabled(true);

        ResultCardManager.init(getApplicationContext(), AppPrefs.adPlacement);

        ResultCardManager.Config resultCardConfig = new ResultCardManager.Config(this, false);
        resultCardConfig.environment = "prod";
        resultCardConfig.pid = NativeAdConfig.secondPid;
        ResultCardManager.setConfig(resultCardConfig);

        if (DeviceUtils.isFacebookAllowed())
            FacebookSdk.sdkInitialize(this);

        LockScreenManager.setDebug(false);
        LockScreenManager.getInstance(this).setCardProvider(new LockScreenCardProvider());

        List<LockScreenCard> cards = new ArrayList<LockScreenCard>();
        cards.add(new CpuStateLockScreenCard(this));
        cards.add(new BatteryLockScreenCard(this));
        cards.add(new TemperatureLockScreenCard(this));
        LockScreenManager.getInstance(this).setCards(cards);

        LockScreenTrigger.getInstance().register();
    }

    void initAppState(boolean isFirstLaunch) {

        AppPrefs.restorePrefs();

        if (isFirstLaunch)
            AppPrefs.saveLaunchPrefs();
    }

    private void registerAliveAlarm() {
        AliveBroadcastReceiver aliveReceiver = new AliveBroadcastReceiver();

        // This receiver instance is registered only with LocalBroadcastManager, so it gets
        // in-process broadcasts with this action and not the system broadcast that the alarm
        // delivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(aliveReceiver, new IntentFilter(
                "alarm_receiver"));

        Intent intent = new Intent(getApplicationContext(), AliveBroadcastReceiver.class);
        intent.setAction("alarm_receiver");

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. The alarm is
        // therefore set only when none is pending, so repeated process starts do not keep pushing
        // it later. After the first firing, AliveBroadcastReceiver reschedules it.
        if (PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // A SecurityException from setting the alarm is caught and ignored, and startup
            // continues without the alarm.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                            pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                            pendingIntent);
                }
            } catch (SecurityException e) {

            }
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        LockScreenTrigger.getInstance().unregister();
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery
        // intent, or null. Passing it on at once gives BatteryStateMonitor and the CPU classes a
        // state before the first change broadcast arrives.
        Intent batteryIntent = registerReceiver(batteryReceiver, filter);

        onBatteryChanged(batteryIntent);
    }

    private void onBatteryChanged(Intent intent) {
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // EXTRA_TEMPERATURE is in tenths of a degree, and the integer division drops the
            // fraction. For example, 357 gives 35, and a missing extra gives 0.
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            CpuProcessor.getInstance().setBatteryTemp(temperature / 10);
            CpuDataCollection.getInstance().updateBatteryTemp(temperature / 10);
            BatteryStateMonitor.getInstance().onBatteryIntent(intent);
            StatsReportHelper.reportStatusIfDue();

        }
    }

    /**
     * Creates an AdLoader lazily with the static instance, so it requires onCreate to have run.
     * Later calls with the same pid return the cached loader.
     */
    public static AdLoader getAdInstance(int pid) {
        AdLoader ad = adCache.get(pid);
        if (ad == null) {
            ad = new AdLoader(instance, pid);
            adCache.put(pid, ad);
        }

        return ad;
    }

    /**
     * Acts only while AppSettings reports the id is still needed and a network connection exists.
     * Below three fetches it fetches when Facebook is allowed and no id is stored, otherwise it
     * schedules the status check. At exactly three it goes straight to the status check. Above
     * three it does nothing.
     */
    private void fetchFacebookId() {
        if (AppSettings.needsFacebookId()) {
            final int facebookFetchCount = AppSettings.getFacebookFetchCount();
            final boolean isConnected = ConnectionUtils.isConnected(this);
            if (facebookFetchCount < 3 && isConnected) {
                if (DeviceUtils.isFacebookAllowed() && AppSettings.getFacebookId().isEmpty()) {
                    AppLinkData.fetchDeferredAppLinkData(this, "YOUR_FACEBOOK_APP_ID", new AppLinkData.CompletionHandler() {

                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData response) {
                            // The count goes up on every callback, whether the fetch succeeds or
                            // fails.
                            AppSettings.setFacebookFetchCount(facebookFetchCount + 1);
                            try {
                                // A null response, a null value from a() or an empty string all
                                // end in the NullPointerException handler.
                                String idStr = response.a().toString();
                                if (!idStr.isEmpty()) {
                                    AppSettings.setFacebookId(idStr);
                                    AppSettings.markFacebookIdSaved();
                                    StatsReportHelper.scheduleStatusCheck(instance);
                                } else {
                                    throw new NullPointerException();
                                }
                            } catch (NullPointerException e) {
                                // facebookFetchCount is the value before this callback's
                                // increment, and a retry re-reads the stored count. Trace from 0:
                                // failure stores 1 and retries; failure stores 2 and retries;
                                // failure stores 3 with a captured value of 2, so the status check
                                // is scheduled instead.
                                if (facebookFetchCount < 2)
                                    fetchFacebookId();
                                else
                                    StatsReportHelper.scheduleStatusCheck(instance);
                            }
                        }
                    });
                } else {
                    StatsReportHelper.scheduleStatusCheck(instance);
                }
            } else if (facebookFetchCount == 3 && isConnected) {
                StatsReportHelper.scheduleStatusCheck(instance);
            }
        }
    }
}
