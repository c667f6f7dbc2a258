/*
 * Static registry of AppInfo objects keyed by package name, filled from the system PackageManager
 * and guarded by cacheLock. loadAppInfo either returns the cached entry or, when cacheEnabled is
 * false, queries the package again and replaces the entry. Package events from outside update the
 * cache, then tell every listener under the separate listeners lock. Replacing installs and
 * removals are ignored by the add and remove handlers.
 */
package com.lanrono.cpucooler.master.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public final class AppManager {

    /**
     * Read once at class load; packageManager below is taken from it at the same time.
     */
    private static final Context context = CoolerMasterApp.instance;
    static final PackageManager packageManager = context.getPackageManager();
    private static boolean cacheEnabled;
    private static final HashMap<String, AppInfo> appInfoCache = new HashMap<>();
    private static final Object cacheLock = new Object();
    private static final ArrayList<AppChangeListener> listeners = new ArrayList<>();

    /**
     * Requests signatures and disabled components too; an unknown package gives null instead of an
     * exception.
     */
    static PackageInfo queryPackageInfo(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Null or empty names return null without touching the package manager.
     */
    public static AppInfo getAppInfo(String packageName) {
        return TextUtils.isEmpty(packageName) ? null : loadAppInfo(packageName);
    }

    /**
     * Turns the null result of getAppInfo into NameNotFoundException for callers that want an
     * exception.
     */
    public static AppInfo requireAppInfo(String packageName) throws PackageManager.NameNotFoundException {
        final AppInfo appInfo = getAppInfo(packageName);
        if (appInfo == null) {
            throw new PackageManager.NameNotFoundException(packageName + " not found!");
        } else {
            return appInfo;
        }
    }

    public static Drawable getDefaultIcon() {
        return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
    }


    public static void onPackageAdded(String packageName, boolean replacing) {
        // When replacing is true the event is ignored: nothing is cached and no listener is called.
        if (replacing) return;

        Logger.log("AppManager", "onPackageAdd " + packageName);

        // If the package can't be queried, nothing is cached and no listener hears of the install.
        final PackageInfo packageInfo = queryPackageInfo(packageName);
        if (packageInfo != null) {
            final AppInfo appInfo;
            // The cache is updated under cacheLock, and listeners are called only after that lock
            // is released, under their own lock.
            synchronized (cacheLock) {
                appInfo = new AppInfo(packageInfo);
                appInfoCache.put(appInfo.packageName, appInfo);
            }
            synchronized (listeners) {
                for (AppChangeListener listener : listeners) {
                    listener.onAppChanged(AppChangeListener.APP_CHANGE_TYPE_INSTALL, packageName, appInfo);
                }
            }
        }
    }

    /**
     * Listeners are told even when nothing was cached, and then they receive a null AppInfo.
     */
    public static void onPackageRemoved(String packageName, boolean replacing) {
        if (replacing) return;
        AppInfo appInfo;
        synchronized (cacheLock) {
            appInfo = appInfoCache.remove(packageName);
        }
        synchronized (listeners) {
            for (AppChangeListener listener : listeners) {
                listener.onAppChanged(AppChangeListener.APP_CHANGE_TYPE_UNINSTALL, packageName, appInfo);
            }
        }
    }

    /**
     * Passes a null AppInfo and leaves the cache alone, so any cached entry keeps its earlier
     * data.
     */
    public static void onPackageChanged(String packageName) {
        synchronized (listeners) {
            for (AppChangeListener listener : listeners) {
                listener.onAppChanged(AppChangeListener.APP_CHANGE_TYPE_UPDATE, packageName, null);
            }
        }
    }

    public static void onPackageReplaced(String packageName) {
        synchronized (listeners) {
            for (AppChangeListener listener : listeners) {
                listener.onAppChanged(AppChangeListener.APP_CHANGE_TYPE_REPLACE, packageName, null);
            }
        }
    }

    /**
     * With cacheEnabled it returns only what the map already holds, null if absent, without a
     * query; otherwise it queries each time and overwrites the entry.
     */
    private static AppInfo loadAppInfo(String packageName) {
        final AppInfo result;
        if (cacheEnabled) {
            result = appInfoCache.get(packageName);
        } else {
            PackageInfo packageInfo = queryPackageInfo(packageName);
            if (packageInfo == null) {
                return null;
            }
            synchronized (cacheLock) {
                result = new AppInfo(packageInfo);
                appInfoCache.put(packageName, result);
            }
        }
        return result;
    }

    /**
     * These type codes are the values the package-event handlers above pass as the first argument.
     */
    public interface AppChangeListener {
        int APP_CHANGE_TYPE_UNINSTALL = 2;
        int APP_CHANGE_TYPE_REPLACE = 4;
        int APP_CHANGE_TYPE_INSTALL = 1;
        int APP_CHANGE_TYPE_UPDATE = 3;
        void onAppChanged(int type, String packageName, AppInfo appInfo);
    }
}
