/*
 * Before the real application start-up, resets the process-wide state for each test. It quits the
 * looper of the previous CPU sampling thread, clears running animations, and then empties or nulls
 * each static field named in the list, found by reflection. Collections and maps are cleared in
 * place, so any reference held elsewhere sees them empty. Other values become null. A name that no
 * longer resolves stops the application from starting, so no test runs on leftover state.
 */
package com.lanrono.cpucooler.master;

import android.os.Handler;

import com.nineoldandroids.animation.ValueAnimator;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The application of every test (robolectric.properties): it clears the process-wide singletons
 * before CoolerMasterApp.onCreate, so each test starts as a freshly started process would.
 */
public class TestApp extends CoolerMasterApp {

    /**
     * Each entry is a fully qualified class name, a '#', and a static field name. onCreate splits
     * on '#', so neither part may contain one. A final field only works here if it holds a
     * collection or map, because those are cleared rather than reassigned.
     */
    private static final String[] PROCESS_STATE = {
            "com.lanrono.cpucooler.master.CoolerMasterApp#instance",
            "com.lanrono.cpucooler.master.CoolerMasterApp#adCache",
            "com.lanrono.cpucooler.master.BatteryStateMonitor#instance",
            "com.lanrono.cpucooler.master.cpuguard.CpuDataCollection#instance",
            "com.lanrono.cpucooler.master.cpuguard.CpuProcessor#instance",
            "com.lanrono.cpucooler.master.cpuguard.CpuProtectConfig#instance",
            "com.lanrono.cpucooler.master.cpuguard.CpuGuard#instance",
            "com.lanrono.cpucooler.master.cpuguard.CpuGuard#blacklist",
            "com.lanrono.cpucooler.master.cpuguard.CpuMonitor#processNames",
            "com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardUiController#instance",
            "com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardNotification#sCpuGuardNotification",
            "com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardNotification#sNotificationManager",
            "com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardNotification#sApplication",
            "com.lanrono.cpucooler.master.card.RateRecommendOverlay#instance",
            "com.lanrono.cpucooler.master.card.CardAdController#adManager",
            "com.lanrono.cpucooler.master.card.CardAdController#countLimiter",
            "com.lanrono.cpucooler.master.card.CardAdController#counter",
            "com.lanrono.cpucooler.master.card.SequenceConfig#instance",
            "com.lanrono.cpucooler.master.card.AdCountLimiter#instance",
            "com.lanrono.cpucooler.master.lockscreen.LockScreenTrigger#instance",
            "com.lanrono.cpucooler.master.utils.RateManager#instance",
            "com.lanrono.cpucooler.master.utils.FontManager#instance",
            "com.shockapi.lockscreen.LockScreenManager#instance",
            "com.shockapi.lockscreen.monitor.BatteryMonitor#instance",
            "com.shockapi.library.notify.DataPipe#listeners",
    };

    @Override
    public void onCreate() {
        // Must run before the loop below, because it reads CpuDataCollection#instance, which the
        // loop sets to null. After that the old thread's looper could no longer be reached.
        stopCollectionThread();
        // Animators left running by a previous test would hold up every later one.
        ValueAnimator.clearAllAnimations();
        for (String entry : PROCESS_STATE) {
            String[] parts = entry.split("#");
            try {
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                field.setAccessible(true);
                // Passing null as the object works only for static fields, so every entry must
                // name a static one.
                Object value = field.get(null);
                // A null value is neither a Collection nor a Map, so it goes to set(null, null)
                // and simply stays null.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else {
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                // Wraps the error with the entry text, so a renamed class or field shows which
                // list entry no longer matches.
                throw new IllegalStateException(entry, e);
            }
        }
        // The real start-up runs last, on the cleared fields, so whatever it creates belongs to
        // this test.
        super.onCreate();
    }

    /** The sampling thread of the previous test would otherwise keep running. */
    private static void stopCollectionThread() {
        try {
            Class<?> type = Class.forName("com.lanrono.cpucooler.master.cpuguard.CpuDataCollection");
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            Object collection = instance.get(null);
            // A null instance has no handler and no looper to quit.
            if (collection == null) {
                return;
            }
            // workHandler is an instance field, so it is read from the singleton object rather
            // than statically.
            Field handler = type.getDeclaredField("workHandler");
            handler.setAccessible(true);
            Handler work = (Handler) handler.get(collection);
            if (work != null) {
                // Quitting the looper makes its loop return and drops messages still queued, so
                // the old thread posts no further samples.
                work.getLooper().quit();
            }
        } catch (ReflectiveOperationException e) {
            // Unlike the loop in onCreate, the message carries no entry name; the cause names the
            // class or field that was not found.
            throw new IllegalStateException(e);
        }
    }
}
