/*
 * Samples CPU time from /proc to give an overall busy percentage and per-application usage. update
 * drives refreshStats, which turns the cpu line of /proc/stat into deltas against the previous
 * sample and, when asked, calls scanProcesses to merge the current /proc pid list into a
 * persistent list of ProcessStat entries. getProcessUsage sums each entry's latest user and system
 * deltas by uid. It maps the uids to package names through a static table that all instances share
 * and that loadProcessNames fills. Every value describes the interval between the last two
 * samples, so update must run before the getters mean anything.
 */
package com.lanrono.cpucooler.master.cpuguard;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.os.StrictMode;
import android.util.SparseArray;

import com.shockapi.process.ProcessUtils;
import com.shockapi.process.RunningAppInfo;
import com.shockapi.process.RunningAppLoader;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.AppData;
import com.lanrono.cpucooler.master.utils.PackageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CpuMonitor {
    /**
     * Reused output of the /proc/stat parse; refreshStats reads slots 0 to 4.
     */
    private final long[] statBuffer = new long[7];
    /**
     * Cumulative counters from the previous /proc/stat sample; the delta fields hold the
     * difference to the newest sample, cast to int.
     */
    private long lastUser;
    private long lastSystem;
    private long lastIoWait;
    private long lastIdle;
    private int userDelta;
    private int systemDelta;
    private int ioWaitDelta;
    private int idleDelta;
    /**
     * Stays true until update has taken its extra baseline sample.
     */
    private boolean firstSample = true;

    /**
     * Tracked entries in the same order as the pid list, so scanProcesses can merge the next scan
     * in one pass.
     */
    private final ArrayList<ProcessStat> processes = new ArrayList<ProcessStat>();
    /**
     * Pid array from the last scan, handed back to ProcessUtils.getPids on the next one.
     */
    private int[] pids;
    /**
     * Whether the previous update scanned processes; used to detect a switch from false to true.
     */
    private boolean lastWithProcesses;
    /**
     * Scratch for TASK_STAT_FIELDS; slots 2 and 3 are read as user and system time.
     */
    private final long[] taskBuffer = new long[4];
    /**
     * Scratch for TASK_NAME_FIELDS: string slot 0 is the name, long slots 3 and 4 the times, and a
     * non-zero slot 5 marks an entry as userSpace.
     */
    private final String[] nameBuffer = new String[6];
    private final long[] nameTimes = new long[6];
    /**
     * readToken reads once into this buffer, so anything past 4096 bytes is never seen.
     */
    private byte[] readBuffer = new byte[4096];

    // uid --> package name
    private static final HashMap<Integer, String> processNames = new HashMap<>();

    // Parse format for the cpu line of /proc/stat
    public static final int[] CPU_STAT_FIELDS = new int[] {
            288, 8224, 8224, 8224, 8224, 8224, 8224, 8224
    };

    // Parse format for the CPU times of a /proc/<pid>/stat file
    public static final int[] TASK_STAT_FIELDS = new int[] {
            32, 544, 32, 32, 32, 32, 32, 32, 32, 8224, 32, 8224, 32, 8224, 8224
    };

    // Parse format for the name and CPU times of a /proc/<pid>/stat file
    private static final int[] TASK_NAME_FIELDS = new int[] {
            32, 4640, 32, 32, 32, 32, 32, 32, 32, 8224, 32, 8224, 32, 8224, 8224, 32, 32, 32,
            32, 32, 32, 32, 8224
    };

    /**
     * Per-process CPU times read from /proc. The deltas are measured
     * since the previous sample.
     */
    public static class ProcessStat {
        public final int pid;
        public final int uid;
        public int userTimeDelta;
        public int systemTimeDelta;
        /**
         * True while the times changed between the last two samples.
         */
        public boolean active;
        /**
         * Set only when the entry is created; entries without it never get their deltas updated.
         */
        public boolean userSpace;
        public String processName;
        /**
         * Name parsed from the stat file, or "<unknown>" when that file could not be read.
         */
        public String fallbackName;
        /**
         * Cumulative counters from the last read, the baseline for the next delta.
         */
        public long lastUserTime;
        public long lastSystemTime;

        final String statPath;
        /**
         * Null for thread entries, which is why resolveName is only called for top-level ones.
         */
        final String cmdlinePath;

        /**
         * A negative rootPid gives paths under /proc/<pid>; otherwise the entry is a thread under
         * /proc/<rootPid>/task/<pid>. The uid is looked up once here and never refreshed.
         */
        ProcessStat(int processPid, int rootPid) {
            pid = processPid;
            String base;
            if (rootPid < 0) { // top-level
                base = new File(new File("/proc", Integer.toString(pid)),
                        "stat").toString();
                statPath = base;
                cmdlinePath = new File(new File("/proc", Integer.toString(pid)),
                        "cmdline").toString();
            } else { // thread
                base = new File(new File("/proc", Integer.toString(rootPid)),
                        "task").toString();
                statPath = new File(new File(base, Integer.toString(pid)),
                        "stat").toString();
                cmdlinePath = null;
            }
            uid = ProcessUtils.getUidForPid(pid);
        }
    }

    public CpuMonitor() {
        // The table is static, so only the first instance to find it empty loads it.
        if (processNames.size() <= 0) {
            loadProcessNames();
        }
    }

    /**
     * Busy share of the last interval as a whole percent, rounded down; e.g. user 30, system 10,
     * iowait 0 and idle 60 give 40 * 100 / 100 = 40. Returns 0 before any delta exists or when no
     * ticks passed.
     */
    public final int getCpuUsagePercent() {
        final int total = userDelta + systemDelta + ioWaitDelta + idleDelta;
        return total <= 0 ? 0 : ((userDelta + systemDelta + ioWaitDelta) * 100) / total;
    }

    private void refreshStats(boolean withProcesses) {
        final long[] statsData = statBuffer;
        // When the read fails, the deltas keep their old values and the baselines stay, so the
        // next successful read spans the longer gap.
        if (ProcessUtils.readProcFile("/proc/stat", CPU_STAT_FIELDS, null, statsData, null)) {
            // Slots 0 and 1 are added into the user count; slots 2, 3 and 4 are taken as system,
            // idle and iowait.
            final long newUser = statsData[0] + statsData[1]; // user time
            final long newSystem = statsData[2];               // system time
            final long newIdle = statsData[3];
            final long newIoWait = statsData[4];

            // Compute user, system, idle over the last measurement period. Note
            // that these may be 0 if the sampling period was very short.
            userDelta = (int) (newUser - lastUser);
            systemDelta = (int) (newSystem - lastSystem);
            ioWaitDelta = (int) (newIoWait - lastIoWait);
            idleDelta = (int) (newIdle - lastIdle);

            // Baselines move only after the deltas have been taken from the old ones.
            lastUser = newUser;
            lastSystem = newSystem;
            lastIoWait = newIoWait;
            lastIdle = newIdle;
        }
        if (withProcesses) {
            pids = scanProcesses("/proc", -1, pids, processes);
        }
    }

    /**
     * Blocks for about one second on the first call and whenever withProcesses turns from false to
     * true. The extra sample sets fresh baselines, so the second sample measures a one-second
     * window rather than the counts since boot. Processes are scanned only while withProcesses is
     * true.
     */
    public void update(boolean withProcesses) {
        if (firstSample || !this.lastWithProcesses && withProcesses) {
            refreshStats(withProcesses);
            firstSample = false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        refreshStats(withProcesses);
        this.lastWithProcesses = withProcesses;
    }

    /**
     * Walks the new pid list and the old entries side by side: a matching pid refreshes its
     * deltas, a pid smaller than the old entry's pid is inserted as new, and an old entry with a
     * smaller pid is removed. Returns the pid array so it can be reused. A negative rootPid means
     * top-level processes; otherwise the entries are threads of rootPid.
     */
    private int[] scanProcesses(String rootPath, int rootPid, int[] pids,
                                ArrayList<ProcessStat> result) {

        final int[] procList = ProcessUtils.getPids(rootPath, pids);
        // A null list counts as empty, and the loop after the scan then drops every old entry.
        final int rootLength = procList == null ? 0 : procList.length;
        int oldIndex = 0; // index into the original 'processes' array
        int oldCount = result.size();

        for (int i = 0; i < rootLength; i++) {
            final int pid = procList[i];
            // A negative value ends the valid part of the array.
            if (pid < 0) {
                break;
            }
            final int uid = ProcessUtils.getUidForPid(pid);

            // Only uids strictly between FIRST_APPLICATION_UID and LAST_APPLICATION_UID are
            // tracked; other pids are skipped without touching result.
            if (uid <= Process.FIRST_APPLICATION_UID || uid >= Process.LAST_APPLICATION_UID) {
                continue;
            }
            ProcessStat ps = null;

            if (oldIndex < oldCount) {
                ps = result.get(oldIndex);
            }

            if (ps != null && ps.pid == pid) {
                oldIndex++;
                // Only entries marked userSpace get their deltas refreshed; all others keep deltas
                // of 0 and are therefore dropped by getProcessUsage.
                if (ps.userSpace) {
                    final long[] taskStatsData = taskBuffer;
                    if (ProcessUtils.readProcFile(ps.statPath, TASK_STAT_FIELDS, null, taskStatsData, null)) {
                        final long newUserTime = taskStatsData[2];
                        final long newSystemTime = taskStatsData[3];
                        // Unchanged counters mean no CPU since the last sample, so the deltas are
                        // zero and the entry goes inactive.
                        if (newUserTime == ps.lastUserTime && newSystemTime == ps.lastSystemTime) {
                            // No cpu activity at all for 2 samplings
                            ps.userTimeDelta = 0;
                            ps.systemTimeDelta = 0;
                            if (ps.active) {
                                ps.active = false;
                            }
                        } else {
                            if (!ps.active) {
                                ps.active = true;
                            }
                            if (rootPid < 0) {
                                // Names are re-resolved only when the process used CPU, and only
                                // for top-level entries.
                                resolveName(ps, ps.cmdlinePath);
                            }
                            // Each delta is the tick count since the previous read, cast to int.
                            ps.userTimeDelta = (int) (newUserTime - ps.lastUserTime);
                            ps.systemTimeDelta = (int) (newSystemTime - ps.lastSystemTime);
                            ps.lastUserTime = newUserTime;
                            ps.lastSystemTime = newSystemTime;
                        }
                    }
                }
            } else if (ps == null || ps.pid > pid) {
                // New process has started.
                ps = new ProcessStat(pid, rootPid);
                // Inserting at oldIndex keeps the order; raising both counters stops the new entry
                // from being compared as an old one.
                result.add(oldIndex, ps);
                oldIndex++;
                oldCount++;

                final String[] nameStatsData = nameBuffer;
                final long[] nameTimeData = nameTimes;
                if (ProcessUtils.readProcFile(ps.statPath, TASK_NAME_FIELDS, nameStatsData, nameTimeData, null)) {
                    // Only here can userSpace become true; with slot 5 at zero the entry keeps
                    // zero deltas for good.
                    if (nameTimeData[5] != 0) {
                        ps.userSpace = true;
                        ps.fallbackName = nameStatsData[0];
                        ps.lastUserTime = nameTimeData[3];
                        ps.lastSystemTime = nameTimeData[4];
                    } else {
                        ps.fallbackName = nameStatsData[0];
                    }
                } else {
                    // An unreadable stat file leaves userSpace false and the baselines at zero.
                    ps.fallbackName = "<unknown>";
                    ps.lastSystemTime = 0;
                    ps.lastUserTime = 0;
                }
                // Top-level names come from the cmdline; user-space threads use the name from
                // stat.
                if (rootPid < 0) {
                    resolveName(ps, ps.cmdlinePath);
                } else if (ps.userSpace) {
                    ps.processName = ps.fallbackName;
                }
                // A new entry has no earlier baseline, so it reports no usage until the next scan.
                ps.userTimeDelta = 0;
                ps.systemTimeDelta = 0;
            } else {
                // The process of the old entry is gone; drop it and check this pid again.
                ps.userTimeDelta = 0;
                ps.systemTimeDelta = 0;
                // The removed entry's deltas were zeroed first, so a caller still holding it sees
                // no usage.
                result.remove(oldIndex);
                oldCount--;
                // i-- compares the same pid with the next old entry; e.g. with old 100, 102 and
                // new 100, 105, entry 102 is removed and 105 is checked again.
                i--;
            }
        }

        // Any remaining entries in processes mean those processes have died; get rid of them
        // and don't report CPU of non-running processes.
        while (oldIndex < oldCount) {
            // Entries left past the end of the new list belong to pids that no longer appear.
            ProcessStat ps = result.get(oldIndex);
            ps.userTimeDelta = 0;
            ps.systemTimeDelta = 0;
            result.remove(oldIndex);
            oldCount--;
        }
        return procList;
    }

    /**
     * Fills the shared uid-to-package table from ActivityManager when that returns more than one
     * process, otherwise from RunningAppLoader. Only the first package of each entry is stored,
     * blocked packages are skipped, and a uid seen twice keeps the package put last. Entries are
     * added and never removed.
     */
    private void loadProcessNames() {
        List<RunningAppInfo> runningApps = null;
        // Reads the application instance statically, so it must already be set when a CpuMonitor
        // is built.
        Application context = CoolerMasterApp.instance;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApplications  = activityManager.getRunningAppProcesses();
        // A list of one entry or none falls through to RunningAppLoader.
        if (runningApplications != null && runningApplications.size() > 1) {
            for (ActivityManager.RunningAppProcessInfo info : runningApplications) {
                if (info == null || PackageUtils.isBlockedPackage(info.pkgList[0])) {
                    continue;
                }
                processNames.put(info.uid, info.pkgList[0]);
            }
        } else {
            runningApps = RunningAppLoader.loadRunningApps(context);
            if (runningApps != null) {
                for (RunningAppInfo process : runningApps) {
                    if (process == null || PackageUtils.isBlockedPackage(process.getPackageName())) {
                        continue;
                    }
                    processNames.put(process.uid, process.getPackageName());
                }
            }
        }

    }

    // return AppData who are package name and it's cpu usage list
    public List<AppData> getProcessUsage() {
        // Allows one reload of the name table per call, at the first uid without a name; uids
        // still unnamed after that are skipped.
        boolean loadNameOnce = false;

        List<ProcessStat> appsData = new ArrayList<>();
        // The loop walks a copy of the entry list taken at this point.
        appsData.addAll(processes);

        // calculate each app's cpu usage
        SparseArray<Long> uidToCpuUsage = new SparseArray<>();
        List<AppData> packageToCpuUsage = new ArrayList<>();

        for (ProcessStat process : appsData) {
            int uid = process.uid;
            // The sum is widened to long before the multiply; e.g. user delta 7 and system delta 3
            // give 100.
            long cpu = (long)(process.systemTimeDelta + process.userTimeDelta) * 10 ;

            // Zero sums drop new entries, idle entries and every entry that is not userSpace.
            if (cpu <= 0) {
                continue;
            }
            Long cpuUsed = uidToCpuUsage.get(uid);
            // Processes and threads that share a uid add into one total.
            cpuUsed = cpuUsed == null ? cpu : cpuUsed + cpu;
            uidToCpuUsage.put(uid, cpuUsed);
        }

        // SparseArray keeps its keys sorted, so the result comes out in ascending uid order.
        for (int i = 0; i < uidToCpuUsage.size(); i++) {
            int uid = uidToCpuUsage.keyAt(i);
            long cpuUsage = uidToCpuUsage.valueAt(i);

            AppData appData = new AppData();
            String packageName = processNames.get(uid);
            if (packageName == null) {
                if (loadNameOnce) {
                    continue;
                }
                loadProcessNames();
                loadNameOnce = true;
                packageName = processNames.get(uid);
                if (packageName == null) {
                    continue;
                }
            }
            appData.packageName = packageName;
            appData.cpuUsage = cpuUsage;

            packageToCpuUsage.add(appData);
        }
        return packageToCpuUsage;
    }

    /**
     * Returns the bytes read up to the first end char, or all of them when there is none. Returns
     * null when the file is missing, unreadable or empty. The thread's StrictMode policy is
     * relaxed for the read and restored in finally.
     */
    private String readToken(String file, char end) {
        String out = null;
        final byte[] buffer = readBuffer;
        final StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        FileInputStream is = null;

        try {
            is = new FileInputStream(file);
            final int len = is.read(buffer);
            is.close();

            if (len > 0) {
                int i;
                for (i = 0; i < len; i++) {
                    if (buffer[i] == end) {
                        break;
                    }
                }
                // Converts with the platform default charset.
                out = new String(buffer, 0, i);
            }
        } catch (java.io.FileNotFoundException e) {
        } catch (java.io.IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (java.io.IOException e) {
                }
            }
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return out;
    }

    /**
     * Looks up a new name only when none is set or the current one is app_process or
     * <pre-initialized>. The first NUL-ended cmdline argument is used, cut after its last slash:
     * /system/bin/foo gives foo. A slash at index 0 or at the end keeps the whole string, and a
     * cmdline of one char or less is ignored.
     */
    private void resolveName(ProcessStat ps, String file) {
        String name = ps.processName;
        if (ps.processName == null ||
                ps.processName.equals("app_process") ||
                ps.processName.equals("<pre-initialized>")) {
            // use the first argument from the cmd line
            String cmdline = readToken(file, '\0');
            if (cmdline != null && cmdline.length() > 1) {
                name = cmdline;
                // Most of the time, no need to show the full path
                int pos = name.lastIndexOf("/");
                if (pos > 0 && pos < name.length() - 1) {
                    name = name.substring(pos + 1);
                }
            }

            // fallbackName is used only when no name was set before and the cmdline gave nothing.
            if (name == null) {
                name = ps.fallbackName;
            }
        }
        if (ps.processName == null || !name.equals(ps.processName)) {
            ps.processName = name;
        }
    }
}
