/*
 * Holds what the app needs about one installed package: its name, uid, system flag and lazily
 * loaded label and icon. PackageInfo and the icon are kept through weak references, so the garbage
 * collector may clear them; when that happens they are fetched again through AppManager. Each
 * successful fetch of PackageInfo re-runs updateInfo, so uid and isSystemApp follow the latest
 * data. The label, once loaded, is kept strongly for the life of the object.
 */
package com.lanrono.cpucooler.master.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class AppInfo {
    public final String packageName;

    /**
     * -1 only until updateInfo runs, which the constructor does straight away.
     */
    public int uid = -1;
    public boolean isSystemApp;
    private String label;
    private WeakReference<PackageInfo> packageInfoRef;
    private WeakReference<Drawable> iconRef;

    AppInfo(PackageInfo packageInfo) {
        packageName = packageInfo.packageName;
        updateInfo(packageInfo);
    }

    /**
     * Counts a package as a system app if it has either the system flag or the updated-system-app
     * flag.
     */
    private synchronized void updateInfo(PackageInfo packageInfo) {
        packageInfoRef = new WeakReference<>(packageInfo);
        int flags = packageInfo.applicationInfo.flags;
        uid = packageInfo.applicationInfo.uid;
        isSystemApp = (flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    }

    /**
     * Reuses the weakly held PackageInfo while it is alive; otherwise queries again and refreshes
     * the fields on success. If the package is gone it returns null and the old uid and flag stay
     * as they were.
     */
    public synchronized PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        if (packageInfoRef != null) {
            packageInfo = packageInfoRef.get();
        }
        if (packageInfo != null) return packageInfo;
        packageInfo = AppManager.queryPackageInfo(packageName);
        if (packageInfo == null) {
            packageInfo = null;
        } else {
            updateInfo(packageInfo);
        }
        return packageInfo;
    }

    /**
     * A missing package yields the default icon, which is not cached, so every later call tries
     * the package manager again.
     */
    public Drawable getIcon() {
        Drawable drawable = null;
        if (iconRef != null) {
            drawable = iconRef.get();
        }
        if (drawable != null) return drawable;
        try {
            drawable = AppManager.packageManager.getApplicationIcon(packageName);
            iconRef = new WeakReference<>(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            drawable = AppManager.getDefaultIcon();
        }
        return drawable;
    }

    /**
     * When the package can't be found, packageName is returned but not cached, so a later call
     * retries the real label.
     */
    public String getLabel() {
        if (label == null) {
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo == null) {
                return packageName;
            }
            label = trimLeading(packageInfo.applicationInfo.loadLabel(AppManager.packageManager).toString());
        }
        return label;
    }

    /**
     * Strips only leading characters at or below space and those equal to 160; trailing ones stay,
     * so "  Foo " becomes "Foo ".
     */
    private static String trimLeading(String label) {
        int len = label.length();
        int st = 0;
        while ((st < len) && (label.charAt(st) <= ' ' || label.charAt(st) == 160)) {
            st++;
        }
        return ((st > 0) ? label.substring(st) : label);
    }
}
