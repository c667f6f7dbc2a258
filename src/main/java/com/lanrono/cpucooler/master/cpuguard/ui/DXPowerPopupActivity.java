/*
 * Activities built on this report a page show once per onCreate, after the framework's own setup,
 * under the key from getPageKey. A recreated activity, such as after a configuration change,
 * reports again.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanrono.cpucooler.master.StatsReportHelper;

/**
 * Base of the app's own screens: reports the page a subclass names through getPageKey() when it
 * is created.
 */
public class DXPowerPopupActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pageKey = getPageKey();
        if (pageKey != null)
            StatsReportHelper.reportPageShow(this, pageKey);
    }

    /**
     * The key this page is reported under, or null for a page that is not reported.
     */
    protected String getPageKey() {
        // Defaulting to null means a subclass that does not override this is never reported.
        return null;
    }
}
