/*
 * Turns battery-changed intents into a BatteryState whose percent is clamped to 0–100, and passes
 * each state to the registered listeners. One lazily created instance keeps the latest state.
 * updateState builds a fresh state object, fixes its scale through normalizeScale, derives the
 * percent, stores the state and then notifies a copy of the listener list. addListener also hands
 * the last stored state to a newly added listener right away. In the shown code, intents arrive
 * through CoolerMasterApp calling onBatteryIntent.
 */
package com.lanrono.cpucooler.master;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;

public class BatteryStateMonitor {

    /**
     * Fields are filled from the intent extras. normalizeScale may raise scale before the percent
     * is derived, so percent reflects level over the adjusted scale.
     */
    public static class BatteryState {
        public int level;

        public int scale;

        private int rawPercent;

        public int percent;

        public int plugged;

        public int status;
    }

    public interface BatteryStateListener {

        void onBatteryStateChanged(BatteryState state);
    }

    @SuppressLint("InlinedApi")
    private static final int receiverFlags = (Build.VERSION.SDK_INT >= 17 ? 4 : 0) | 3;

    private static BatteryStateMonitor instance = null;

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized BatteryStateMonitor getInstance() {
        if (instance == null)
            instance = new BatteryStateMonitor();

        return instance;
    }

    /**
     * Every access synchronizes on this list, and the contains check in addListener keeps the same
     * listener from being added twice.
     */
    private List<BatteryStateListener> listeners = new LinkedList<BatteryStateListener>();

    private BatteryState state;

    /**
     * Starts at 100 and only ever rises. Every later state's scale is lifted to at least this
     * value.
     */
    private int knownMaxScale = 100;

    private Context context;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryIntent(intent);
        }
    };

    private BatteryStateMonitor() {
        this.context = CoolerMasterApp.instance;
    }

    /**
     * The replay runs outside the lock and reaches only the new listener. For example,
     * MainActivity receives the current state as soon as it registers in onResume.
     */
    public void addListener(BatteryStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }

        // broadcast last value
        if (state != null)
            listener.onBatteryStateChanged(state);
    }

    public void removeListener(BatteryStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners(BatteryState state) {
        // Listeners are copied under the lock and called after it is released. A listener can then
        // remove itself during its callback without a ConcurrentModificationException, and no
        // callback runs while the lock is held.
        List<BatteryStateListener> snapshot = new LinkedList<BatteryStateListener>();
        synchronized (listeners) {
            snapshot.addAll(listeners);
        }
        for (BatteryStateListener listener : snapshot) {
            if (listener != null)
                listener.onBatteryStateChanged(state);
        }
    }

    public void onBatteryIntent(Intent intent) {
        updateState(intent);
    }

    public void updateState(Intent i) {
        BatteryState newState = new BatteryState();
        // Missing extras default to level 0, scale 100, plugged 0 and status unknown.
        newState.level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        newState.scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        newState.plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        newState.status = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        normalizeScale(newState);
        // A scale below 1 makes the level itself the percent and avoids dividing by zero.
        // Otherwise integer division is used, so level 455 with scale 1000 gives 45.
        newState.rawPercent = newState.scale < 1 ? newState.level : (newState.level * 100 / newState.scale);

        // Out-of-range values are clamped, for example a raw value of 120 becomes 100 and -5
        // becomes 0.
        if (0 <= newState.rawPercent && newState.rawPercent <= 100)
            newState.percent = newState.rawPercent;
        else if (newState.rawPercent < 0)
            newState.percent = 0;
        else if (newState.rawPercent > 100)
            newState.percent = 100;

        // Each update stores a new object rather than changing the old one, so a listener holding
        // an earlier state keeps it unchanged.
        this.state = newState;

        notifyListeners(newState);
    }

    private void normalizeScale(BatteryState newState) {
        // On one named device model running FROYO or earlier, except release 2.2.2, the scale is
        // forced to 1000 and the known maximum is raised to match.
        if (Build.DEVICE.equalsIgnoreCase("SCH-i909") && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                && !(Build.VERSION.RELEASE.equals("2.2.2"))) {
            newState.scale = 1000;
            knownMaxScale = 1000;
        }

        // A level above scale that is a multiple of 100 raises the known max, e.g. level 1000
        // with scale 100; a lower one leaves it.
        if (newState.level > newState.scale) {
            if (newState.level % 100 == 0 && newState.level > knownMaxScale)
                knownMaxScale = newState.level;
        }

        // Worked example: level 1000, scale 100 and known max 100 raise the known max to 1000, so
        // scale becomes 1000 and the percent is 100. Every later reading with scale 100 is then
        // also divided by 1000.
        if (newState.scale < knownMaxScale) {
            newState.scale = knownMaxScale;
        }
    }

    public BatteryState getState() {
        return this.state;
    }

}
