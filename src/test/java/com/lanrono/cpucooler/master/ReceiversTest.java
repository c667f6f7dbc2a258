/*
 * Exercises the app's broadcast handling directly. The alive alarm is fired through its
 * PendingIntent after the clock is moved on, the package receiver is called by hand with package
 * URIs, and BatteryStateMonitor is fed battery intents. The package test adds a listener to
 * AppManager's private static list and removes it in finally, since that list outlives the test.
 */
package com.lanrono.cpucooler.master;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.lanrono.cpucooler.master.apps.AppInfo;
import com.lanrono.cpucooler.master.apps.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alive alarm, the package broadcasts and the battery readings.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static final long HOUR = 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aliveAlarmReschedulesItself12HoursAhead() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // This is the alarm set during application start, expected 12 h from now within one
        // second.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 12 * HOUR, first.getTriggerAtMs(), 1000);

        // Moving the clock first makes the receiver's new alarm count 12 h from the later time.
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one alarm remains after firing: the rescheduled one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 12 * HOUR, next.getTriggerAtMs(), 1000);
        assertEquals("alarm_receiver", shadowOf(next.operation).getSavedIntent().getAction());
    }

    /** Robolectric's manifest receivers match actions only, so the receiver is handed the broadcast. */
    private void packageBroadcast(String action, boolean replacing) {
        // The package name rides in the URI's scheme-specific part, with EXTRA_REPLACING set
        // either way.
        new OnPackageChangeReceiver().onReceive(app, new Intent(action, Uri.parse("package:com.example.other"))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    @Test
    public void packageBroadcastsReachAppManagerListeners() throws Exception {
        final List<String> events = new ArrayList<>();
        AppManager.AppChangeListener listener = new AppManager.AppChangeListener() {
            @Override
            public void onAppChanged(int type, String packageName, AppInfo appInfo) {
                events.add(type + " " + packageName + " " + (appInfo != null));
            }
        };
        // Nothing in the app registers a listener yet: the test adds one to AppManager's list.
        Field field = AppManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<AppManager.AppChangeListener> listeners = (List<AppManager.AppChangeListener>) field.get(null);
        listeners.add(listener);
        try {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.other";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // Installed in the shadow package manager so events for an installed package can carry
            // an AppInfo.
            shadowOf(app.getPackageManager()).installPackage(info);

            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, false);
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, true);
            packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, false);
            packageBroadcast(Intent.ACTION_PACKAGE_RESTARTED, false);
            packageBroadcast(Intent.ACTION_PACKAGE_DATA_CLEARED, false);
            // Five broadcasts give four events. A fresh add is type 1 and a replacing add type 2,
            // both with an AppInfo. Two of the later actions give type 3 without one, and the
            // third gives nothing.
            assertEquals(Arrays.asList("1 com.example.other true", "2 com.example.other true",
                    "3 com.example.other false", "3 com.example.other false"), events);
        } finally {
            listeners.remove(listener);
        }
    }

    private static int percent(int level, int scale) {
        BatteryStateMonitor.getInstance().onBatteryIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        return BatteryStateMonitor.getInstance().getState().percent;
    }

    @Test
    public void batteryScaleAndPercent() {
        assertEquals(57, percent(57, 100));
        // Percent is clamped to 0..100: 150 of 100 gives 100, and -5 gives 0.
        assertEquals(100, percent(150, 100));
        assertEquals(0, percent(-5, 100));
        // A level in hundreds above the scale reveals a larger scale, which then stays.
        assertEquals(100, percent(1000, 100));
        assertEquals(50, percent(500, 100));
        assertEquals(5, percent(50, 0));
    }
}
