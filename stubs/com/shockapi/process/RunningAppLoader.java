package com.shockapi.process;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's running-app loader, working for real: it walks /proc for processes
 * with an app uid and asks the package manager which package each belongs to.
 */
public final class RunningAppLoader {
    /** uids per Android user; an app's id is its uid modulo this. */
    private static final int PER_USER_RANGE = 100000;

    private RunningAppLoader() {
    }

    /**
     * One entry per running app process, in pid order. Of the packages that share the uid, the
     * one the process is named after ("pkg" or "pkg:part") is taken, else the first.
     */
    public static List<RunningAppInfo> loadRunningApps(Context context) {
        List<RunningAppInfo> apps = new ArrayList<RunningAppInfo>();
        int[] pids = ProcessUtils.getPids("/proc", null);
        if (pids == null) {
            return apps;
        }
        PackageManager pm = context.getPackageManager();
        for (int pid : pids) {
            if (pid < 0) {
                break;
            }
            int uid = ProcessUtils.getUidForPid(pid);
            int appId = uid % PER_USER_RANGE;
            if (uid < 0 || appId < Process.FIRST_APPLICATION_UID
                    || appId > Process.LAST_APPLICATION_UID) {
                continue;
            }
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length == 0) {
                continue;
            }
            String processName = processName(pid);
            String packageName = packages[0];
            for (String candidate : packages) {
                if (processName.equals(candidate) || processName.startsWith(candidate + ":")) {
                    packageName = candidate;
                    break;
                }
            }
            apps.add(new RunningAppInfo(uid, packageName));
        }
        return apps;
    }

    /** The first word of /proc/&lt;pid&gt;/cmdline, or "" when unknown. */
    private static String processName(int pid) {
        byte[] data = ProcessUtils.readBytes("/proc/" + pid + "/cmdline");
        if (data == null) {
            return "";
        }
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
