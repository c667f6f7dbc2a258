/*
 * Turns periodic CPU readings into a cooling state and a one-hour temperature history. The
 * singleton registers a StateMachine with the collection manager, and each reading is posted to
 * the main-looper handler. There the machine feeds an abnormal flag into its current state and
 * passes temperature and usage to recordSample. The state moves from normal (1) to warming (2)
 * when most recent readings are hot and busy, then to cooling (3) when a full warming window stays
 * so, and back to 1 when readings calm down; listeners and the notification follow moves into and
 * out of 3. A scan opens a short ScanSession that reports usage and per-app samples after four
 * readings, while battery broadcasts supply the base temperature that recorded values are scaled
 * from.
 */
package com.lanrono.cpucooler.master.cpuguard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.AppData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.CpuData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.DataListener;
import com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * 接收数据，并根据数据采集的情况控制CPU保护状态，已及保存和当前获取所有温度
 */
public class CpuProcessor extends BroadcastReceiver {
    /**
     * Created lazily by getInstance, which checks and assigns without locking.
     */
    private static CpuProcessor instance = null;
    
    /**
     * Three parallel lists hold one entry per recorded sample at the same index: time, displayed
     * temperature and usage level. Writes take the lock on timestamps, and trimming removes from
     * all three together so the indexes stay aligned.
     */
    private final LinkedList<Long> timestamps = new LinkedList<>();
    private final LinkedList<Double> temperatures = new LinkedList<>();
    private final LinkedList<Integer> levels = new LinkedList<>();
    private final Random random = new Random();
    /**
     * Battery temperature in whole degrees; the start value 34 is used until a broadcast or
     * setBatteryTemp replaces it.
     */
    private int batteryTemp = 34;
    private final Handler handler;
    private final CpuDataCollection collectManager;
    private final StateMachine stateMachine;

    private CpuProcessor() {
        handler = new Handler(Looper.getMainLooper());
        collectManager = CpuDataCollection.getInstance();
        // The state machine is registered with collection type 5, the normal-state type that
        // WarmingState switches to 7 and back.
        stateMachine = new StateMachine(collectManager, handler, this);

        // A refused registration makes construction throw, so getInstance throws and leaves
        // instance null.
        if (!collectManager.addCallback(stateMachine, 5)) {
            throw new IllegalStateException("failed registion");
        }
    }

    public static CpuProcessor getInstance() {
        if (instance == null) {
            instance = new CpuProcessor();
        }

        return instance;
    }

    public void registerListener(StateListener listener) {
        stateMachine.addCallback(listener);
    }

    public boolean isNotCooling() {
        return stateMachine.isNotCooling();
    }

    /**
     * Per-app samples are edited only while cooling, when the samples merged during warming are
     * still held; the return to normal clears them.
     */
    public void removeSample(String pkg) {
        if (!isNotCooling()) {
            stateMachine.removeSample(pkg);
        }
    }

    /**
     * Acts only while cooling: it clears samples and forces the machine back to normal, which
     * notifies listeners and may schedule the notification's cancel.
     */
    public void reset() {
        if (!isNotCooling()) {
            stateMachine.clearSamples();
            resetState();
        }
    }

    private void resetState() {
        stateMachine.reset();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // EXTRA_TEMPERATURE is in tenths of a degree, and integer division truncates, e.g. 357
            // gives 35; a missing extra gives 0.
            batteryTemp = (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
        }
    }

    /**
     * The shown value is the battery temperature plus a share of the CPU reading's excess over it,
     * kept in a band chosen by state: below 40 unless cooling, 40 and up while cooling. A random
     * value inside the band replaces a scaled value that falls outside it.
     */
    private void recordSample(int temp, int level) {
        double record;
        double baseTemp = batteryTemp;

        if (temp > baseTemp) {
            // 大于记录的温度
            switch (stateMachine.getState()) {
                case 1: // 没有升温状态
                    // Example: battery 34 and reading 42 give 34 + 8 * 0.6 = 38.8, which is kept;
                    // reading 60 gives 49.6, which is replaced by a random value in [37, 40).
                    record = baseTemp + (temp - baseTemp) * 6 / 10;
                    if (record >= 40) { // 不会越过温度上限
                        record = 37 + random.nextDouble() * 3;
                    }
                    break;
                case 3: // 降温状态
                    // While cooling the value stays in [40, 48]: e.g. battery 34 and reading 50
                    // give 45.2, which is kept; reading 80 gives 66.2, replaced by a value in [45,
                    // 48).
                    record = baseTemp + (temp - baseTemp) * 7 / 10;
                    if (record < 40) {
                        record = 40 + random.nextDouble() * 3;
                    }
                    if (record > 48) {
                        record = 45 + random.nextDouble() * 3;
                    }
                    break;
                case 2: // 监测状态
                    record = baseTemp + (temp - baseTemp) * 7 / 10;
                    if (record >= 40) {
                        record = 37 + random.nextDouble() * 3;
                    }
                    break;
                default:
                    // Any other state id records nothing.
                    return;
            }
        } else {
            // At or below the battery temperature the value is the battery temperature plus up to
            // one degree, then pushed into the band for the current state.
            record = baseTemp + random.nextDouble();

            if (isNotCooling()) {
                // 没有降温时保持在40度以下
                if (record >= 40) {
                    record = 37 + random.nextDouble() * 3;
                }
            } else {
                if (record < 40) {
                    record = 40 + random.nextDouble() * 3;
                }
            }
        }

        // A value ten or more degrees away from the last stored one is dropped, so a sudden jump
        // never enters the history; e.g. last 38.5 and new 48.6 differ by 10.1 and the new value
        // is dropped.
        if (!temperatures.isEmpty()) {
            double lastRecord = temperatures.getLast();
            if (Math.abs(lastRecord - record) >= 10) {
                // 温度突变，舍弃
                return;
            }
        }

        synchronized (timestamps) {
            long now = System.currentTimeMillis();
            // Trimming before the add keeps the window at one hour measured from this sample's
            // time.
            trimOldSamples(now);
            timestamps.add(now);
            // Rounds to one decimal, e.g. 38.84 becomes 388 tenths and then 38.8.
            record = Math.round(record * 10) / 10.0;
            temperatures.add(record);
            levels.add(level);
        }
    }

    /**
     * Called only from recordSample while it holds the timestamps lock.
     */
    private void trimOldSamples(long timestamp) {
        Long lastSampleTime = timestamps.peekLast();
        if (null == lastSampleTime) {
            return;
        }

        // A new time earlier than the last sample means the clock went back, so the whole history
        // is discarded rather than left out of order.
        if (timestamp < lastSampleTime) {
            timestamps.clear();
            temperatures.clear();
            levels.clear();
            return;
        }

        // 只保留最近一小时的数据
        long startTime = timestamp - DateUtils.HOUR_IN_MILLIS;

        // Times are ascending, so removal stops at the first sample inside the hour; the other two
        // lists lose their head in step.
        Iterator<Long> timeIter = timestamps.iterator();
        while (timeIter.hasNext()) {
            if (timeIter.next() >= startTime) {
                break;
            }
            timeIter.remove();
            temperatures.removeFirst();
            levels.removeFirst();
        }
    }

    /**
     * Walks both lists backwards from the newest sample and averages the usage levels recorded
     * strictly after the given time. Integer division applies, e.g. 30, 50 and 61 give 47, and no
     * matching samples gives 0.
     */
    private int averageLevelSince(long timestamp) {
        int level;
        int total = 0;
        int count = 0;

        synchronized (timestamps) {
            ListIterator<Long> timeIter = timestamps.listIterator(timestamps.size());
            ListIterator<Integer> levelIter = levels.listIterator(levels.size());

            while (timeIter.hasPrevious()) {
                long sampleTime = timeIter.previous();
                level = levelIter.previous();
                // Stops at the first sample that is not newer, relying on ascending times.
                if (sampleTime <= timestamp) {
                    break;
                }
                total += level;
                count += 1;
            }
        }

        int average;
        if (count == 0) {
            average = 0;
        } else {
            average = (total / count);
        }
        return average;
    }

    /**
     * Copies times and temperatures under the lock so callers get a snapshot.
     */
    public CpuGuard.TempHistory getHistory() {
        CpuGuard.TempHistory result =  new CpuGuard.TempHistory();
        List<Long> times = new ArrayList<>();
        List<Double> temps = new ArrayList<>();

        synchronized (timestamps) {
            times.addAll(timestamps);
            temps.addAll(temperatures);
        }

        // With fewer than two samples, two fixed points five seconds apart are appended so a chart
        // always has at least two points.
        if (temps.size() < 2) {
            times.add(System.currentTimeMillis() - 5000L);
            temps.add(34.0);
            times.add(System.currentTimeMillis());
            temps.add(35.5);
        }

        result.times = times;
        result.temps = temps;

        return result;
    }

    public List<CpuDataCollection.AppData> getSamples() {
        return stateMachine.getSamples();
    }

    /**
     * When not cooling, a new ScanSession is registered with collection type 11 and reports
     * measured values after four readings. While cooling, the result comes after four seconds with
     * false, the average level stored when cooling began, and the samples gathered while warming.
     */
    public void scan(final CpuUsageListener listener) {
        if (isNotCooling()) {
            ScanSession scanner = new ScanSession(listener, collectManager, handler, this);
            if (!collectManager.addCallback(scanner, 11)) {
                throw new IllegalStateException("failed registion");
            }
            return;
        }

        handler.postDelayed(new Runnable() {

            public void run() {
                listener.onUsageResult(false, stateMachine.getAverageLevel(), stateMachine.getSamples());
            }
        }, 4000);
    }

    @SuppressLint("NewApi")
    private void showNotice() {
        CpuGuardNotification.getInstance().showNotification();
    }

    /**
     * Stored as given, without the division by ten that onReceive applies.
     */
    public void setBatteryTemp(int batteryTemp) {
        this.batteryTemp = batteryTemp;
    }

    public interface StateListener {
        // 监测CPU是否持续异常（高温高负载）
        public void onAbnormalChange(boolean normal);
    }

    /**
     * Holds per-package app samples for both the scan session and the state machine; each method
     * locks the map.
     */
    private static class SampleCache {
        private HashMap<String, AppData> samples;

        protected final CpuDataCollection manager;
        protected final Handler handler;
        protected final CpuProcessor processor;

        SampleCache(CpuDataCollection collectManager, Handler handler, CpuProcessor processor) {
            samples = new HashMap<String, AppData>();
            this.manager = collectManager;
            this.handler = handler;
            this.processor = processor;
        }

        /**
         * Entries are keyed by package name. A repeated package adds its cpuUsage to the first
         * stored object instead of adding a new entry.
         */
        void mergeSamples(List<AppData> data) {
            if (data == null) {
                return;
            }

            synchronized (samples) {
                for (AppData app : data) {
                    if (app == null) {
                        continue;
                    }

                    AppData existing = samples.get(app.packageName);
                    if (existing == null) {
                        samples.put(app.packageName, app);
                    } else {
                        // The first stored object is the caller's own AppData, so later merges
                        // change it in place.
                        existing.cpuUsage += app.cpuUsage;
                    }
                }
            }
        }

        void clearSamples() {
            synchronized (samples) {
                samples.clear();
            }
        }

        void removeSample(String pkg) {
            synchronized (samples) {
                samples.remove(pkg);
            }
        }

        /**
         * Returns a new list holding copy() of each entry, so callers do not get the stored
         * objects.
         */
        List<AppData> getSamples() {
            List<AppData> result = new ArrayList<>();

            synchronized (samples) {
                for (AppData app: samples.values()) {
                    result.add(app.copy());
                }
            }

            return result;
        }
    }

    /**
     * One-shot scan that stays registered until its fourth reading, then reports and unregisters
     * itself.
     */
    private static class ScanSession extends SampleCache implements DataListener {
        private int sampleCount;
        private CpuUsageListener listener;

        public ScanSession(CpuUsageListener listener, CpuDataCollection manager, Handler handler, CpuProcessor processor) {
            super(manager, handler, processor);
            this.listener = listener;
        }

        /**
         * Clearing listener makes any reading still queued on the handler return without effect.
         */
        private void finish() {
            sampleCount = 0;
            listener = null;
            clearSamples();
            manager.removeCallback(this);
        }

        @Override
        public void onCpuDataReceived(final CpuData data) {
            // Posted to the main-looper handler so counting and merging happen on one thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Logger.log("ScanProcessor", data.toString());
                    if (listener == null) {
                        return; // finished
                    }

                    processor.recordSample(data.temperature, data.usage);
                    mergeSamples(data.appData);

                    sampleCount += 1;
                    if (sampleCount >= 4) {
                        // Usage is averaged over the last five seconds of samples, and the per-app
                        // samples are copied before finish clears them.
                        listener.onUsageResult(true, processor.averageLevelSince(System.currentTimeMillis() - 5000L),
                                getSamples());
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Drives the three states from readings: the current state decides when to move and calls
     * transition, and per-app samples are merged only while warming.
     */
    private static class StateMachine extends SampleCache implements DataListener {
        /**
         * These are static, so they are shared by every StateMachine.
         */
        private static int tempThreshold;
        private static int usageThreshold;

        private CollectState state;
        private long stateStart = 0;
        private boolean cpuWithinLimits;
        private int averageLevel;
        private final CpuProtectConfig settings;
        private final List<StateListener> listeners;

        public StateMachine(CpuDataCollection collectManager, Handler handler, CpuProcessor processor) {
            super(collectManager, handler, processor);
            // Starts in normal state with a window of 10 and a 70 percent threshold; onEnter is
            // not run for this first state.
            state = new NormalState(new LinkedList<Boolean>(), 0, 10, 70);
            listeners = new LinkedList<>();
            this.settings = CpuProtectConfig.getInstance();

            refreshThresholds();
            // Thresholds are recomputed whenever the protect list changes.
            settings.setProtectListListener(new CpuProtectConfig.ProtectListListener() {

                @Override
                public void onProtectListChanged() {
                    refreshThresholds();
                }
            });
        }

        /**
         * Uses the low temperature and usage thresholds when the configuration reports the CPU
         * within limits, otherwise the high ones.
         */
        private void refreshThresholds() {
            cpuWithinLimits = settings.isCpuWithinLimits();
            tempThreshold = (cpuWithinLimits ? settings.getLowCpuTemp() : settings.getHighCpuTemp());
            usageThreshold = (cpuWithinLimits ? settings.getLowCpuUsage() : settings.getHighCpuUsage());
        }

        /**
         * A listener that is already registered is not added again.
         */
        public void addCallback(StateListener listener) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }

            Logger.log("CpuProcessor", "setCpuStateCallBack");
        }

        /**
         * Order matters: samples are cleared on return to normal, the old state exits before the
         * new one enters, and onEnter receives the old id, which WarmingState and AbnormalState
         * check.
         */
        private void transition(CollectState oldState, CollectState newState) {
            // 清除数据
            if (newState.getStateId() == 1) {
                clearSamples();
            }

            oldState.onExit();
            state = newState;
            state.onEnter(oldState.getStateId());
            int newStateId = newState.getStateId();
            int oldStateId = oldState.getStateId();

            long now = System.currentTimeMillis();

            // Keeping the warming start time lets the move into cooling average usage over the
            // whole warming period.
            if (newStateId == 2) {
                stateStart = now;
            } else if (newStateId == 3) {
                averageLevel = processor.averageLevelSince(stateStart);
                processor.showNotice();
            }

            final CpuGuardNotification notification = CpuGuardNotification.getInstance();
            // Leaving cooling while the notification is shown cancels it after the configured
            // number of minutes; zero or less leaves it shown. new Handler() binds to the calling
            // thread's looper.
            if (3 == oldStateId && notification.isNotified()) {
                int cancelTime = AppPrefs.getCancelTime();
                Logger.log("CpuProcessor", "cancelTime = " + cancelTime);

                if (cancelTime > 0) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            notification.cancelNotification();
                        }},
                            cancelTime * DateUtils.MINUTE_IN_MILLIS
                    );
                }
            }

            // Listeners hear only transitions into or out of cooling. normal is true when the new
            // state is not cooling. A copy is iterated so callbacks may add listeners.
            if (3 == oldStateId || 3 == newStateId) {
                Logger.log("CpuProcessor", "onAbusualStateChange");
                if (listeners != null && !listeners.isEmpty()) {
                    List<StateListener> receivers;
                    synchronized (listeners) {
                        receivers = new LinkedList<>(listeners);
                    }

                    for (StateListener listener : receivers) {
                        listener.onAbnormalChange(3 != state.getStateId());
                    }
                }
            }
        }

        /**
         * Set only when cooling is entered, and keeps that value afterwards.
         */
        int getAverageLevel() {
            return averageLevel;
        }

        boolean isNotCooling() {
            return state.getStateId() != 3;
        }

        /**
         * Forces normal state with fresh settings; NormalState.onEnter clears the new list again.
         */
        void reset() {
            transition(state, new NormalState(
                    new LinkedList<Boolean>(), 0, 10, 70));
        }

        int getState() {
            return state.getStateId();
        }

        @Override
        public void onCpuDataReceived(final CpuData data) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // 监测状态下累计应用样本
                    if (2 == state.getStateId()) {
                        mergeSamples(data.appData);
                    }
                    // A sample counts as abnormal only when both the temperature reaches
                    // tempThreshold and usage reaches usageThreshold. Work is posted to the
                    // main-looper handler, so states and samples are touched on one thread.
                    state.addSample(data.temperature >= tempThreshold && data.usage >= usageThreshold);
                    processor.recordSample(data.temperature, data.usage);
                }
            });
        }

        /**
         * Each state keeps a window of abnormal flags and a count of true entries in it; the list
         * object is handed to the next state, whose onEnter clears it.
         */
        private abstract class CollectState {
            protected final LinkedList<Boolean> history;
            protected int count;
            protected int windowSize;
            protected int threshold;

            CollectState(LinkedList<Boolean> history, int count, int windowSize, int threshold) {
                this.history = history;
                this.count = count;
                this.windowSize = windowSize;
                this.threshold = threshold;
            }

            void onEnter(int oldStateId) {
            }

            void onExit() {
            }

            abstract int getStateId();
            abstract void addSample(boolean abnormal);
        }

        private class NormalState extends CollectState {

            NormalState(LinkedList<Boolean> history, int count, int windowSize, int threshold) {
                super(history, count, windowSize, threshold);
            }

            @Override
            void onEnter(int oldStateId) {
                super.onEnter(oldStateId);
                history.clear();
                count = 0;
            }

            @Override
            void addSample(boolean abnormal) {
                // Between calls the window holds at most windowSize entries, because one is
                // removed as soon as it reaches windowSize + 1.
                if (history.size() > windowSize) {
                    throw new IllegalStateException("Data max count at state A is " + windowSize);
                }

                history.add(abnormal);
                if (abnormal) {
                    ++count;
                }

                // The check first runs on the eleventh reading; e.g. 7 abnormal flags in the last
                // 10 give 70 >= 70 and start warming.
                if (history.size() == windowSize + 1) {
                    if (history.removeFirst()) {
                        --count;
                    }
                    if (count * 100 / windowSize >= threshold) {
                        transition(this, new WarmingState(history, count, 10, 70));
                    }
                }
            }

            @Override
            final int getStateId() {
                return 1;
            }
        }

        private class WarmingState extends CollectState {

            WarmingState(LinkedList<Boolean> history, int count, int windowSize, int threshold) {
                super(history, count, windowSize, threshold);
            }

            @Override
            final int getStateId() {
                return 2;
            }

            @Override
            void addSample(boolean abnormal) {
                if (history.size() > windowSize) {
                    throw new IllegalStateException("Data max count at state B is " + windowSize);
                }

                history.add(abnormal);
                if (abnormal) {
                    ++count;
                }

                int historySize = history.size();
                if (historySize < windowSize) {
                    // Warming ends early once the threshold cannot be reached even if all
                    // remaining readings are abnormal; e.g. after 4 readings with none abnormal,
                    // (10 - 4 + 0) * 100 / 10 = 60 < 70.
                    if ((windowSize - historySize + count) * 100 / windowSize < threshold) {
                        // 无论后面是不是都高于阈值都不可能达到了
                        transition(this, new NormalState(history, count, 10, 70));
                    }
                } else if (historySize == windowSize) {
                    // 收集结束了
                    if (count * 100 / windowSize >= threshold) {
                        // A full window of 10 with at least 7 abnormal moves to cooling with a
                        // window of 24 and a 30 percent threshold. Both branches leave this state,
                        // so its window never exceeds 10.
                        transition(this, new AbnormalState(history, count, 24, 30));
                    } else {
                        transition(this, new NormalState(history, count, 10, 70));
                    }
                }
            }

            @Override
            void onEnter(int oldStateId) {
                super.onEnter(oldStateId);
                if (oldStateId != 1) {
                    throw new IllegalStateException("B state must be switched from A");
                }

                // Warming switches collection to type 7 and onExit restores type 5; a refusal
                // throws from inside transition.
                if (!manager.updateCallback(StateMachine.this, 7)) {
                    throw new RuntimeException("updateCollectType failed");
                }

                history.clear();
                count = 0;
            }

            @Override
            void onExit() {
                super.onExit();
                if (!manager.updateCallback(StateMachine.this, 5)) {
                    throw new RuntimeException("updateCollectType failed");
                }
            }

            // END class WarmingState
        }

        private class AbnormalState extends CollectState {

            AbnormalState(LinkedList<Boolean> history, int count, int windowSize, int threshold) {
                super(history, count, windowSize, threshold);
            }

            // 修剪数据
            private void trimHistory() {
                // One flag is added per call, so this loop removes at most one entry, and count
                // drops when the removed flag was true.
                while (history.size() > windowSize) {
                    // 此时应该只会超过一个
                    if (history.removeFirst()) {
                        --count;
                    }
                }
            }

            @Override
            void onEnter(int oldStateId) {
                super.onEnter(oldStateId);
                // Cooling may only follow warming; any other origin throws.
                if (oldStateId != 2) {
                    throw new IllegalStateException("C state must be switched from B");
                }

                history.clear();
                count = 0;
            }

            @Override
            int getStateId() {
                return 3;
            }

            @Override
            void addSample(boolean abnormal) {
                history.add(abnormal);
                if (abnormal) {
                    ++count;
                }

                // Decisions start once 24 readings are held, and recovery needs at most 30 percent
                // abnormal: e.g. 7 of 24 gives 29 and returns to normal, while 8 of 24 gives 33
                // and stays.
                if (history.size() >= windowSize) {
                    trimHistory();
                    if (count * 100 / history.size() <= threshold) {
                        // 恢复正常
                        transition(this, new NormalState(history, count, 10, 70));
                    }
                }
            }
        }
    }
}
