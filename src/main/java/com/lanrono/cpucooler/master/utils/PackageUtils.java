/*
 * Answers questions about packages: whether one is installed, its version name, whether an intent
 * has a matching activity, and whether a package is excluded. Installed-package data comes from
 * AppManager. Exclusion combines a fixed list, the protect set from CpuProtectConfig and two name
 * prefixes.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.lanrono.cpucooler.master.apps.AppManager;
import com.lanrono.cpucooler.master.cpuguard.CpuProtectConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageUtils {
    private static final String[] blockedPackages = new String[] {
            "cn.opda.a.phonoalbumshoushou",
            "com.luckyshoppingdeal.dxls",
            "com.estrongs.android.pop",
            "cn.jingling.motu.photowonder",
            "com.szipcs.duprivacylock",
            "com.hiclub.global.mimic",
            "com.shock1.code.baiducamera",
            "com.whosthat.phone",
            "com.trustgo.mobile.security",
            "com.shock1.code.browser.inter",
            "com.shock1.code.Funnypopularvideos",
            "com.psafe.msuite",
            "com.dulocker.lockscreen",
            "com.google.android.gms"
    };

    /**
     * Built as an anonymous HashSet subclass and wrapped read-only, so any add or remove throws
     * UnsupportedOperationException.
     */
    public static final Set<String> trustedPackages = Collections.unmodifiableSet(new HashSet<String>() {{
        add("com.shockapi.dxbs.paid");
        add("com.shockapi.dxbs");
        add("com.shockapi.powermanager");
    }});

    public static boolean isInstalled(String pkgName) {
        return AppManager.getAppInfo(pkgName) != null;
    }

    /**
     * Null or empty names return false. Otherwise a name is blocked if it exactly matches the
     * fixed list, is in the protect set, or starts with either prefix; the checks run in that
     * order and stop at the first match.
     */
    public static boolean isBlockedPackage(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            for (String name : blockedPackages) {
                if (name.equals(pkgName)) {
                    return true;
                }
            }
            // Queried on every call rather than cached here.
            if (CpuProtectConfig.getInstance().getProtectSet().contains(pkgName)) {
                return true;
            }
            if (pkgName.startsWith("com.shockapi") || pkgName.startsWith("com.shockapps")) {
                return true;
            }
        }
        return false;
    }

    public static String getVersionName(String pkgName) {
        // Stays "" when the package is not found, and can still become null if the package has no
        // versionName.
        String versionName = "";
        try {
            PackageInfo packageInfo = AppManager.requireAppInfo(pkgName).getPackageInfo();
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        boolean resolveSuccess = false;
        if (intent != null && context != null) {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            // True when at least one activity matches. A null intent or context gives false, and
            // that is the result when RateManager.buildRateIntent returns null.
            resolveSuccess = (list != null && list.size() > 0);
        }
        return resolveSuccess;
    }
}
