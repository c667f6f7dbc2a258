/*
 * Routes package install, removal, restart and data-clear broadcasts to AppManager, using the
 * package name from the intent's data URI. For added and removed packages it also passes the
 * replacing flag. Any other action is ignored.
 */
package com.lanrono.cpucooler.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrono.cpucooler.master.apps.AppManager;

import java.net.URI;

public class OnPackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        // A data string such as "package:com.example.app" has the package name as its
        // scheme-specific part.
        String packageName = URI.create(intent.getDataString()).getSchemeSpecificPart();
        // True when the add or remove is part of an update to an installed package, and false when
        // the extra is absent.
        boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            AppManager.onPackageAdded(packageName, isReplacing);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            AppManager.onPackageRemoved(packageName, isReplacing);
        } else if (Intent.ACTION_PACKAGE_RESTARTED.equals(action)) {
            AppManager.onPackageChanged(packageName);
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
            AppManager.onPackageChanged(packageName);
        }
    }

}
