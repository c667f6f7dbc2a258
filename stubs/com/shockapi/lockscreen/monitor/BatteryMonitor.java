package com.shockapi.lockscreen.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's battery monitor, working for real: while it has listeners it listens to
 * the battery broadcast and passes each reading on. A new listener gets the last reading at once.
 */
public final class BatteryMonitor {
    private static BatteryMonitor instance;

    private final Context appContext;
    private final List<BatteryListener> listeners = new ArrayList<BatteryListener>();
    private BatteryInfo lastInfo;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryIntent(intent);
        }
    };

    private BatteryMonitor(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized BatteryMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryMonitor(context);
        }
        return instance;
    }

    public void addListener(BatteryListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (!registered) {
            registered = true;
            // The battery broadcast is sticky: registering hands back the current reading.
            Intent sticky = appContext.registerReceiver(receiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (sticky != null) {
                lastInfo = new BatteryInfo(sticky);
            }
        }
        if (lastInfo != null) {
            listener.onBatteryChanged(lastInfo);
        }
    }

    public void removeListener(BatteryListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && registered) {
            registered = false;
            appContext.unregisterReceiver(receiver);
        }
    }

    private void onBatteryIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        lastInfo = new BatteryInfo(intent);
        for (BatteryListener listener : new ArrayList<BatteryListener>(listeners)) {
            listener.onBatteryChanged(lastInfo);
        }
    }

    /** One battery reading. */
    public static class BatteryInfo {
        /** Charge level, 0 to 100. */
        public final int percent;

        BatteryInfo(Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            percent = scale > 0 ? Math.max(0, Math.min(100, level * 100 / scale)) : 0;
        }
    }

    /** Hears each battery reading. */
    public interface BatteryListener {
        void onBatteryChanged(BatteryInfo info);
    }
}
