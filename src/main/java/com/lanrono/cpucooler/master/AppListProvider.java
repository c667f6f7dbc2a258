/*
 * Builds a list of the name of every installed package by asking the application's package manager
 * with flags 0. A new list is built on each call.
 */
package com.lanrono.cpucooler.master;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The package names installed on the device, as the lock screen library asks for them.
 */
public class AppListProvider {

    public static List<String> getPackageNames() {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : CoolerMasterApp.instance.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }
}
