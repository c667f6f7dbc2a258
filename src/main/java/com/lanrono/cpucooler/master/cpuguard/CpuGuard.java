/*
 * Turns CPU usage samples from CpuProcessor into a ranked list of apps for a guard screen, adjusts
 * temperature readings to match a normal or abnormal result, and records abnormal events. Adding a
 * GuardCallback starts data collection and a scan. The scan result is posted to the main thread,
 * filtered against blocked and blacklisted packages, converted to percentages and grades by
 * buildEntries, and sorted by descending percent. When the result is abnormal, markTopApps then
 * raises the top shares. The singleton also registers itself as a CpuProcessor state listener, so
 * each change into the abnormal state reports high-grade packages and stores them in AppSettings
 * per day. killApps works on a background thread and drops each killed package's sample from the
 * processor.
 */
package com.lanrono.cpucooler.master.cpuguard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.apps.AppInfo;
import com.lanrono.cpucooler.master.apps.AppManager;
import com.lanrono.cpucooler.master.utils.DateUtils;
import com.lanrono.cpucooler.master.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuGuard implements CpuProcessor.StateListener {
    private static CpuGuard instance;
    /**
     * Read from the application object when the singleton is built, so CoolerMasterApp.instance
     * must already be set by then.
     */
    private Context context = CoolerMasterApp.instance.getApplicationContext();
    private final CpuProcessor cpuProcessor;
    private final Random rand = new Random();
    /**
     * Starting point for the stepped fall in getLatestTemp; after that it holds the last value
     * that method returned.
     */
    private double lastCpuTemp = 32.5;
    /**
     * Static, so every instance sees the same set; buildEntries skips these packages, and killApp
     * adds one for 60 seconds only when force is true.
     */
    private static Set<String> blacklist = new HashSet();
    /**
     * Holds callbacks whose scan result is still pending; a posted result reaches a callback only
     * while it is still in this set.
     */
    private final Set<GuardCallback> callbacks = new HashSet<GuardCallback>();

    /**
     * The natural order is by descending percent, so Collections.sort puts the largest share
     * first.
     */
    public static class AppEntry implements Comparable {
        public AppInfo app;
        public boolean checked;
        public int grade;
        public int percent;

        @Override
        public String toString() {
            return "appInfo.pkgName:" + this.app.packageName + " percent:" + this.percent + " isCheck:" + this.checked + " grade:" + this.grade;
        }

        @Override
        public int compareTo(Object another) {
            return comparePercent((AppEntry) another);
        }

        /**
         * Gives -1 when this share is larger, 0 when equal and 1 when smaller; for example 30
         * against 10 gives -1, so 30 sorts before 10.
         */
        public int comparePercent(AppEntry another) {
            if (this.percent > another.percent) {
                return -1;
            }
            return this.percent == another.percent ? 0 : 1;
        }
    }

    public interface GuardCallback {
        void onResult(boolean normal, List<AppEntry> entries);
    }

    public static class TempHistory {
        public List<Long> times;
        public List<Double> temps;
    }

    private CpuGuard() {
        this.cpuProcessor = CpuProcessor.getInstance();
        registerListener(this);
    }

    public static CpuGuard getInstance() {
        if (instance == null) {
            instance = new CpuGuard();
        }
        return instance;
    }

    /**
     * Gives 4 within five minutes (300000 ms) after the last recorded cooling; otherwise 3 when
     * the processor reports not cooling and 2 when it does. A last cool time in the future gives a
     * gap of zero or less, which counts as outside the window.
     */
    public int getState() {
        long coolingTime = System.currentTimeMillis() - AppSettings.getLastCoolTime();
        if (coolingTime <= 0 || coolingTime > 300000) {
            return this.cpuProcessor.isNotCooling() ? 3 : 2;
        } else {
            return 4;
        }
    }

    public void registerListener(CpuProcessor.StateListener listener) {
        this.cpuProcessor.registerListener(listener);
    }

    /**
     * The callback gets one result, unless removeListener drops it first; adding it again while
     * its scan runs does not make a second result.
     */
    public void addListener(final GuardCallback callback) {
        callbacks.add(callback);
        CpuDataCollection.getInstance().startWorkRightNow();  // 首先初始化数据收集器
        // Abnormal packages recorded on an earlier day are cleared before the new scan starts.
        if (!DateUtils.isSameDay(System.currentTimeMillis(), AppSettings.getAbnormalRecordTime())) {
            AppSettings.setAbnormalPackages(null);
        }
        this.cpuProcessor.scan(new CpuUsageListener() {
            @Override
            public void onUsageResult(final boolean normal, int totalCpuUsage, final List<CpuDataCollection.AppData> appDataList) {
                // The result is handed to the main looper, so the callback and the change to the
                // set both happen on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checking and removing in one step means a result that arrives after
                        // removeListener is dropped.
                        if (!callbacks.remove(callback)) {
                            return;
                        }
                        List<AppEntry> entries = CpuGuard.this.buildEntries(appDataList, normal);
                        callback.onResult(normal, entries);
                    }
                });
            }
        });
    }

    public void removeListener(GuardCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Sums CPU usage only over packages that are not blocked or blacklisted and that have an
     * AppInfo. It then gives each package a whole-number share of that sum, and shares that
     * truncate to 0 are left out. For example, usages 60, 30 and 10 give 60, 30 and 10 percent.
     * With normal true, 60 and 30 drop to 9 and 4, and 10 stays 10.
     */
    private List<AppEntry> buildEntries(List<CpuDataCollection.AppData> appDataList, boolean normal) {
        HashMap<CpuDataCollection.AppData, AppInfo> appMap = new HashMap();
        long total = 0;
        for (CpuDataCollection.AppData appData : appDataList) {
            String pkgName = appData.packageName;
            if (!(PackageUtils.isBlockedPackage(pkgName) || blacklist.contains(pkgName))) {
                AppInfo appInfo = AppManager.getAppInfo(pkgName);
                if (appInfo != null) {
                    total += appData.cpuUsage;
                    appMap.put(appData, appInfo);
                }
            }
        }
        List<AppEntry> entries = new ArrayList();
        // HashMap iteration order is unspecified; the sort below sets the final order.
        for (Map.Entry<CpuDataCollection.AppData, AppInfo> entry : appMap.entrySet()) {
            int percent = (int) ((entry.getKey().cpuUsage * 100) / total);
            if (percent > 0) {
                // When normal, shares above 15 shrink to 15% of themselves, e.g. 30 becomes 4,
                // and the grade follows the reduced value.
                if (normal && percent > 15) {
                    percent = (percent * 15) / 100;
                }
                AppEntry appEntry = new AppEntry();
                appEntry.app = entry.getValue();
                appEntry.percent = percent;
                appEntry.grade = gradeFor(percent);
                appEntry.checked = true;
                entries.add(appEntry);
            }
        }
        // Sorting must come first, because markTopApps reads the first entries as the largest
        // shares.
        Collections.sort(entries);
        markTopApps(normal, entries);
        return entries;
    }

    /**
     * The history must not be empty, as getLast throws on an empty list. Only the newest point is
     * changed: at 40 or more when normal it becomes 37, under 40 otherwise it becomes 41.
     */
    public TempHistory getHistory(boolean normal) {
        LinkedList<Double> temps;
        TempHistory tempHistory = new TempHistory();
        LinkedList<Long> times = new LinkedList();
        temps = new LinkedList();

        TempHistory history = this.cpuProcessor.getHistory();
        // Copying into new lists means the forced last value below does not change the processor's
        // own history.
        times.addAll(history.times);
        temps.addAll(history.temps);

        int temp = temps.getLast().intValue();
        if (normal) {
            if (temp >= 40) {
                temps.set(temps.size() - 1, Double.valueOf(37.0d));
            }
        } else if (temp < 40) {
            temps.set(temps.size() - 1, Double.valueOf(41.0d));
        }
        tempHistory.times = times;
        tempHistory.temps = temps;
        return tempHistory;
    }

    public LinkedList<Double> getTemperatures() {
        LinkedList<Double> temps = new LinkedList();
        temps.addAll(this.cpuProcessor.getHistory().temps);
        return temps;
    }

    /**
     * Returns the newest history temperature. Within 45 seconds after the last cooling, it instead
     * returns the previously returned value minus a small step, so repeated calls keep falling.
     */
    public double getLatestTemp() {
        LinkedList<Double> temps = new LinkedList();
        temps.addAll(this.cpuProcessor.getHistory().temps);
        // getLast throws if the history is empty.
        double currentCpuTemp = temps.getLast();
        long coolingTime = System.currentTimeMillis() - AppSettings.getLastCoolTime();
        // 降温后的一段时间内，在上次温度的基础上略微下降
        if (coolingTime > 0 && coolingTime <= 45000) {
            // nextInt(3) gives 0 to 2, so the step is 0.2, 0.3 or 0.4; for example 1 gives 0.3,
            // and a previous 38.0 becomes 37.7.
            double temp = (rand.nextInt(3) + 2) / 10d;
            currentCpuTemp = lastCpuTemp - temp;
        }
        // Stored in every case, so the fall after cooling starts from whatever was last returned.
        lastCpuTemp = currentCpuTemp;
        return currentCpuTemp;
    }

    /**
     * Newest temperature truncated and times ten, e.g. 38.7 gives 380, forced to 370 or 410 as in
     * getHistory. An empty history gives -10 when normal and 410 otherwise.
     */
    public int getTempLevel(boolean normal) {
        TempHistory tempHistory = this.cpuProcessor.getHistory();
        List<Double> tempList = new LinkedList();
        tempList.addAll(tempHistory.temps);
        int tempValue = -1;
        if (!tempList.isEmpty()) {
            tempValue = tempList.get(tempList.size() - 1).intValue();
        }
        if (normal) {
            if (tempValue >= 40) {
                tempValue = 37;
            }
        } else if (tempValue < 40) {
            tempValue = 41;
        }
        return tempValue * 10;
    }

    @Override
    public void onAbnormalChange(boolean normal) {
        // Only the change into the abnormal state is recorded.
        if (!normal) {
            // Entries are built from the processor's current samples with normal false, so
            // markTopApps can raise the top shares to grade 4 before the filter below.
            List<AppEntry> list = buildEntries(this.cpuProcessor.getSamples(), false);
            if (list != null) {
                long time = System.currentTimeMillis();
                List<String> pkgList = new ArrayList();
                // One JSON object is reused, and each report overwrites the same three keys.
                JSONObject eventData = new JSONObject();
                for (AppEntry entry : list) {
                    if (entry.grade >= 4) {
                        PackageInfo packageInfo = entry.app == null ? null : entry.app.getPackageInfo();
                        if (packageInfo == null) {
                            // An entry without package info ends the loop, so later high-grade
                            // entries are neither reported nor stored.
                            break;
                        }
                        try {
                            eventData.put("skap", packageInfo.packageName);
                            eventData.put("skvn", packageInfo.versionName);
                            eventData.put("skvc", packageInfo.versionCode);
                            StatsReportHelper.reportJson("skcgc", eventData);
                        } catch (JSONException e) {
                        }
                        pkgList.add(packageInfo.packageName);
                    }
                }
                FirebaseAnalytics.getInstance(this.context).logEvent("abnormal_state", null);
                // On the same day, the packages are appended and the count grows by one; on a new
                // day, the list, the record time and the count start over at 1.
                if (DateUtils.isSameDay(time, AppSettings.getAbnormalRecordTime())) {
                    AppSettings.addAbnormalPackages(pkgList);
                    AppSettings.setAbnormalCount(AppSettings.getAbnormalCount() + 1);
                    return;
                }
                AppSettings.setAbnormalPackages(pkgList);
                AppSettings.setAbnormalRecordTime(time);
                AppSettings.setAbnormalCount(1);
            }
        }
    }

    // 将排在最前、占比相近的几项标为最高等级，并提高其百分比
    private boolean markTopApps(boolean normal, List<AppEntry> entries) {
        // Returns false when normal or when there are no entries. Returns true without changes
        // when the top entry is already grade 4 or more.
        if (normal || entries == null || entries.isEmpty()) {
            return false;
        }
        int size = entries.size();
        AppEntry highest = entries.get(0);
        if (highest.grade >= 4)
            return true;
        // The walk moves along the sorted list while each entry is within 5 points of the one
        // before it, counting how many follow the top. Since a top entry of grade 4 has already
        // returned, the top share is at most 15 here. For example, 12, 9, 6, 1 gives count 2: 9 is
        // within 5 of 12 and 6 within 5 of 9, but 1 is not within 5 of 6.
        int i = 1;
        int count = 0;  //最高分有几个

        while (true) {
            if (i < size) {
                AppEntry app = entries.get(i);
                if (highest.percent - app.percent < 5) {
                    count++;
                    highest = app;
                    i++;
                    continue;
                } else {
                    break;
                }
            }
            break;
        }

        // count is at most size - 1, so indexes 0 to count are in range. Each of these entries
        // becomes grade 4 and gains 14 points, for example 12, 9 and 6 become 26, 23 and 20, and
        // the descending order is kept.
        if (count <= size)
            for (int k = 0; k <= count; k++) {
                entries.get(k).grade = 4;
                entries.get(k).percent = entries.get(k).percent + 14;
            }
        // True only when the top entry alone was raised.
        return count == 0;
    }

    /**
     * Up to 3 gives grade 1, 4 to 7 gives 2, 8 to 15 gives 3, 16 to 50 gives 4 and above 50 gives
     * 5; for example 20 gives 4.
     */
    private int gradeFor(int percent) {
        int g = 3;

        if (percent <= 3)
            g = 1;
        else if (percent <= 7)
            g = 2;
        else if (percent > 15) {
            if (percent <= 50)
                g = 4;
            else
                g = 5;
        }

        return g;
    }

    public void killApps(final List<AppEntry> appEntries) {
        // Runs on a new thread; each package goes to killApp with force false, so none of them is
        // blacklisted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityManager activityManager = (ActivityManager) CpuGuard.this.context.getSystemService(Context.ACTIVITY_SERVICE);
                if (appEntries != null && !appEntries.isEmpty()) {
                    // 结束所选应用的后台进程
                    for (AppEntry appEntry : appEntries) {
                        CpuGuard.this.killApp(activityManager, appEntry.app.packageName, false);
                    }
                }
            }
        }).start();
    }

    private void killApp(ActivityManager activityManager, final String packageName, boolean force) {
        activityManager.killBackgroundProcesses(packageName);
        // Removing the sample keeps the package out of later entries built from getSamples.
        this.cpuProcessor.removeSample(packageName);
        if (force) {
            blacklist.add(packageName);
            // After 60 seconds the package leaves the blacklist and can be listed again.
            CoolerMasterApp.instance.postTaskDelayed(new Runnable() {
                @Override
                public void run() {
                    CpuGuard.blacklist.remove(packageName);
                }
            }, 60000);
        }
    }

    public void stopMonitoring() {
        this.cpuProcessor.reset();
    }

    /**
     * Grades of 1 or lower share the first summary, and any grade above 4 uses the fifth.
     */
    public int getSummaryResId(int grade) {
        if (grade <= 1) {
            return R.string.cpu_guard_dialog_summary1;
        }
        if (grade == 2) {
            return R.string.cpu_guard_dialog_summary2;
        }
        if (grade == 3) {
            return R.string.cpu_guard_dialog_summary3;
        }
        if (grade == 4) {
            return R.string.cpu_guard_dialog_summary4;
        }
        return R.string.cpu_guard_dialog_summary5;
    }
}
