/*
 * Collects CPU usage, an estimated CPU temperature and optional per-app usage, and delivers them
 * as CpuData snapshots to registered listeners on a background HandlerThread. The singleton
 * schedules an init task on the main looper 10 seconds after creation, or at once through
 * startWorkRightNow. Until that task creates the worker handler, add, update and remove requests
 * wait in pendingTasks and are then replayed in order. All listener bookkeeping runs on the worker
 * thread through CallbackController, which counts listeners per flag bit and starts a
 * PeriodicSampleTask chain when style 4 (every 5 s, or 30 s when slowMode is set) or style 8
 * (every 1 s) gets its first listener. Each chain samples through its own CpuMonitor, dispatches
 * to the listeners of its style, and reschedules itself while its style bit stays set.
 */
package com.lanrono.cpucooler.master.cpuguard;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseIntArray;

import com.lanrono.cpucooler.master.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CpuDataCollection {
    private static final String TAG = "CpuDataCollection";
    private static CpuDataCollection instance;
    /**
     * Holds listener requests made before workHandler exists. It is guarded by its own monitor
     * because callers fill it and initTask drains it.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Makes the body run at most once, even if the task is posted both by the constructor
            // and by startWorkRightNow.
            if (!initialized.compareAndSet(false, true)) {
                return;
            }
            Logger.log(TAG, "initing...");
            HandlerThread thread = new HandlerThread("Cpu Collection");
            thread.start();
            workHandler = new Handler(thread.getLooper());
            // Drains in FIFO order, so a listener's add, update and remove requests keep the order
            // in which they were made.
            synchronized (pendingTasks) {
                while (!pendingTasks.isEmpty()) {
                    workHandler.post(pendingTasks.poll());
                }
            }
            // Clearing these makes later startWorkRightNow calls do nothing, since that method
            // requires both initialized and mainHandler to be non-null.
            initTask = null;
            mainHandler = null;
            initialized = null;
        }
    };
    private final CallbackController callbackController = new CallbackController();
    private final CpuTempSensor tempSensor = new CpuTempSensor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler workHandler;
    private volatile int batteryTemp;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Defers init by 10 000 ms on the main looper; startWorkRightNow can move it forward.
     */
    private CpuDataCollection() {
        mainHandler.postDelayed(initTask, 10 * 1000);
    }

    public static CpuDataCollection getInstance() {
        if (instance == null) {
            instance = new CpuDataCollection();
        }
        return instance;
    }

    /**
     * Removes the delayed init and reposts it to run as soon as possible. Nulling mainHandler
     * afterwards makes a second call a no-op even before init has run.
     */
    public void startWorkRightNow() {
        Logger.log(TAG, "startWorkRightNow called");
        if (initialized != null && !initialized.get() && mainHandler != null) {
            mainHandler.removeCallbacks(initTask);
            mainHandler.post(initTask);
            mainHandler = null;
            Logger.log(TAG, "startWorkRightNow: cancel last init msg and post it right now");
        }
    }

    /**
     * batteryTemp is volatile because it is written from the caller's thread and read by the
     * sampling tasks on the worker thread.
     */
    public void updateBatteryTemp(final int temp) {
        batteryTemp = temp;
        Logger.log(TAG, "updateBatteryTemp with temp:" + temp);
    }

    /**
     * Runs one sampling step for one chain. App data is gathered only while some listener has bit
     * 2, and temperature only while some listener has bit 1; otherwise appData is null and
     * temperature is 0. These bits are global, so every listener of the style receives app data if
     * any listener asked for it.
     */
    private void dispatchData(int temp, List<DataListener> callbacks, CpuMonitor cpuMonitor) {
        boolean withAppData = callbackController.hasFlag(2);
        cpuMonitor.update(withAppData);
        int usage = cpuMonitor.getCpuUsagePercent();
        List<AppData> appDatas = null;
        if (withAppData) {
            appDatas = cpuMonitor.getProcessUsage();
        }
        int cpuTemp;
        if (callbackController.hasFlag(1)) {
            cpuTemp = estimateCpuTemp(temp, usage);
        } else {
            cpuTemp = 0;
        }
        CpuData data = new CpuData(cpuTemp, usage, appDatas);
        for (DataListener callback : callbacks) {
            callback.onCpuDataReceived(data);
        }
    }

    /**
     * Returns false for a null listener or a flag without exactly one style bit. Otherwise it
     * returns true at once, before the worker thread has applied the change.
     */
    public boolean addCallback(final DataListener listener, final int flag) {
        if (!isValidFlag(listener, flag)) {
            return false;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callbackController.addCallback(listener, flag);
            }
        };
        if (workHandler == null) {
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
        } else {
            workHandler.post(task);
        }
        return true;
    }

    private static boolean isValidFlag(DataListener listener, int flag) {
        if (listener == null) {
            return false;
        }
        // exactly one of the two sampling styles (4 or 8) has to be requested
        int styleBits = flag & 0xf & 0xc;
        // For example, flag 5 gives 4 and is accepted, flag 13 gives 12 and is rejected, and flag
        // 3 gives 0 and is rejected.
        return styleBits != 0 && styleBits != 12;
    }

    /**
     * A null listener is ignored; otherwise removal is queued or posted in the same way as
     * addCallback.
     */
    public void removeCallback(final DataListener listener) {
        if (listener != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    callbackController.removeCallback(listener);
                }
            };
            if (workHandler == null) {
                synchronized (pendingTasks) {
                    pendingTasks.add(task);
                }
            } else {
                workHandler.post(task);
            }
        }
    }

    /**
     * Uses the same validation and queue-or-post path as addCallback; the actual change is made by
     * CallbackController.updateCallback.
     */
    public boolean updateCallback(final DataListener listener, final int flag) {
        if (!isValidFlag(listener, flag)) {
            return false;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callbackController.updateCallback(listener, flag);
            }
        };
        if (workHandler == null) {
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
        } else {
            workHandler.post(task);
        }
        return true;
    }

    private int estimateCpuTemp(int batteryTemp, int cpuUsage) {
        return tempSensor.getTempScore(batteryTemp, cpuUsage);
    }

    /**
     * Snapshot handed to listeners. appData is a read-only view of the list it was built with, and
     * it is null when no listener requested app data.
     */
    public static class CpuData {
        public final List<AppData> appData;
        public final int temperature;
        public final int usage;

        public CpuData(int temperature, int usage, List<AppData> appData) {
            this.temperature = temperature;
            this.usage = usage;
            if (appData == null) {
                this.appData = null;
            } else {
                this.appData = Collections.unmodifiableList(appData);
            }
        }

        @Override
        public String toString() {
            return "temp:" + temperature + " percent:" + usage + " appData size:" + (appData == null ? 0 : appData.size());
        }
    }

    /**
     * copy duplicates both fields into a new instance.
     */
    public static class AppData {
        public String packageName;
        public long cpuUsage;

        public AppData copy() {
            AppData another = new AppData();
            another.packageName = packageName;
            another.cpuUsage = cpuUsage;
            return another;
        }
    }

    public interface DataListener {
        void onCpuDataReceived(CpuData data);
    }

    /**
     * manage the data callbacks send to client
     * flag bits: 4 and 8 select the sampling style, 1 enables the temperature, 2 enables the app data
     */
    private class CallbackController {
        /**
         * Maps each listener to the flag it registered with.
         */
        private HashMap<DataListener, Integer> callbackFlags = new HashMap<>();
        /**
         * Number of listeners currently holding each of the bits 4, 8, 1 and 2.
         */
        private SparseIntArray flagCounts = new SparseIntArray();
        private PeriodicSampleTask activeTask;
        private PeriodicSampleTask fastTask;
        /**
         * Union of the bits whose count is above zero; hasFlag and isFlagSet read it, and sampling
         * chains stop once their style bit is cleared.
         */
        private int flagBits;
        /**
         * Selects the 30 s interval instead of 5 s for style 4 chains.
         */
        private boolean slowMode;

        CallbackController() {
            flagCounts.put(4, 0);
            flagCounts.put(8, 0);
            flagCounts.put(1, 0);
            flagCounts.put(2, 0);
        }

        /**
         * Returns a new list on each call, with every listener whose flag shares any bit with the
         * argument.
         */
        List<DataListener> getCallbacksForFlag(int flag) {
            List<DataListener> listeners = new ArrayList<>();
            for (Map.Entry<DataListener, Integer> entry : this.callbackFlags.entrySet()) {
                DataListener cb = entry.getKey();
                int cbFlag = entry.getValue();
                if ((cbFlag & flag) != 0) {
                    listeners.add(cb);
                }
            }
            return listeners;
        }

        boolean isFlagSet(int bitmask) {
            return (flagBits & bitmask) != 0;
        }

        boolean hasFlag(int mask) {
            return (this.flagBits & mask) != 0;
        }

        /**
         * oldFlags is flagBits before any counts change. When setting, notEffectFlags is newFlags
         * & ~oldFlags; for example, old 4 and new 12 give (12|4)^4 = 8, so only style 8 starts a
         * chain.
         */
        private void updateFlags(int oldFlags, int newFlags, boolean bSet) {
            int notEffectFlags;
            if (bSet) {
                notEffectFlags = (newFlags | oldFlags) ^ oldFlags;
            } else {
                notEffectFlags = oldFlags & newFlags;
            }
            // The count is adjusted before the start check. With bSet false it is decremented, and
            // flagBits loses the bit when the count reaches zero.
            if ((newFlags & 4) != 0) {
                adjustFlagCount(4, bSet);
            }
            // A style's sampler is started only when that style goes from zero listeners to one. A
            // chain still waiting for its next run is dropped first, so chains are never duplicated.
            if (bSet && (notEffectFlags & 4) != 0) {
                // previous don't have this flag, so this update will make new one start
                workHandler.removeCallbacks(activeTask);
                activeTask = new PeriodicSampleTask(new CpuMonitor(), slowMode ? 30000 : 5000, 4);
                workHandler.post(activeTask);
            }

            if ((newFlags & 8) != 0) {
                adjustFlagCount(8, bSet);
            }
            if (bSet && (notEffectFlags & 8) != 0) {
                // previous don't have this flag, so this update will make new one start
                workHandler.removeCallbacks(fastTask);
                fastTask = new PeriodicSampleTask(new CpuMonitor(), 1000, 8);
                workHandler.post(fastTask);
            }
            if ((newFlags & 1) != 0) {
                adjustFlagCount(1, bSet);
            }
            if ((newFlags & 2) != 0) {
                adjustFlagCount(2, bSet);
            }
        }

        /**
         * Sets the bit when a count goes from 0 to 1 and clears it when it goes from 1 to 0. A
         * negative count is only logged and is left unchanged.
         */
        private void adjustFlagCount(int subFlag, boolean increase) {
            final int count = flagCounts.get(subFlag);
            Logger.log("CallbackController", "adjustFlagAndCount: bitFlag:%d add:%b count:%d", subFlag, increase, count);
            if (count < 0) {
                Logger.warn("CallbackController", "invalid count found");
            }
            if (increase) {
                if (count == 0) {
                    flagBits |= subFlag;
                    Logger.log("CallbackController", "add flag :" + subFlag);
                }
                flagCounts.put(subFlag, count + 1);
            } else {
                flagCounts.put(subFlag, count - 1);
                if (count - 1 == 0) {
                    flagBits &= ~subFlag;
                    Logger.log("CallbackController", "remove flag :" + subFlag);
                }
            }
        }

        /**
         * A listener that is already registered is treated as an update, so its bits are not
         * counted twice.
         */
        void addCallback(DataListener cb, int callbackFlag) {
            Logger.log("CallbackController", "addCallback: cb:%s flag:%d", cb, callbackFlag);
            if (callbackFlags.containsKey(cb)) {
                updateCallback(cb, callbackFlag);
                return;
            }
            updateFlags(this.flagBits, callbackFlag, true);

            callbackFlags.put(cb, callbackFlag);
        }

        /**
         * Unknown listeners are ignored. Each bit of the removed flag is decremented, and a chain
         * whose bit drops to zero ends on its next run.
         */
        void removeCallback(DataListener cb) {
            Logger.log("CallbackController", "removeCallback: cb:%s", cb);
            Integer removedFlag = callbackFlags.remove(cb);
            if (removedFlag != null) {
                updateFlags(this.flagBits, removedFlag, false);
            }
        }

        /**
         * Only the bits that differ between the old and new flags move the counts. Example: old 5
         * and new 6 gives xor 3, so count 1 goes down and count 2 goes up. A sampling style that
         * gains its first listener starts its sampler. Unknown listeners and unchanged flags are
         * ignored.
         */
        void updateCallback(DataListener listener, int flag) {
            Integer oldValue = callbackFlags.get(listener);
            if (oldValue != null && oldValue != flag) {
                // analyze the xored value to see if there is sub calculate flag changed
                int xor = oldValue ^ flag;
                if ((xor & 4) != 0) {
                    // Only the single bit 4 is passed, so notEffectFlags is 4 unless style 4 was
                    // already active before this call.
                    updateFlags(this.flagBits, 4, (flag & 4) != 0);
                }
                if ((xor & 8) != 0) {
                    updateFlags(this.flagBits, 8, (flag & 8) != 0);
                }
                if ((xor & 1) != 0) {
                    adjustFlagCount(1, (flag & 1) != 0);
                }
                if ((xor & 2) != 0) {
                    adjustFlagCount(2, (flag & 2) != 0);
                }
                callbackFlags.put(listener, flag);
            }
        }
    }

    /**
     * Samples one style, dispatches to listeners of that style, then reschedules itself. The chain
     * ends at the first run after the style's bit has been cleared, or when a new chain of its
     * style replaces it.
     */
    private class PeriodicSampleTask implements Runnable {
        /**
         * Each chain owns its own CpuMonitor, so the two styles keep separate sampling state.
         */
        private final CpuMonitor sampler;
        private final int style;
        private long intervalMs;

        PeriodicSampleTask(CpuMonitor sampler, long intervalMs, int styleFlag) {
            // Only 4 and 8 are accepted, matching the bits getCallbacksForFlag and isFlagSet look
            // up.
            if (styleFlag != 4 && styleFlag != 8) {
                throw new IllegalArgumentException("Invalid style arg");
            }
            this.sampler = sampler;
            this.intervalMs = intervalMs;
            this.style = styleFlag;
        }

        @Override
        public void run() {
            // The run samples and dispatches before checking the bit, so a chain whose bit has
            // just been cleared still samples once more before it stops.
            dispatchData(batteryTemp, callbackController.getCallbacksForFlag(style), sampler);
            if (callbackController.isFlagSet(style)) {
                workHandler.postDelayed(this, intervalMs);
            }
        }
    }

}
