package com.lanrono.cpucooler.master.cpuguard.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the result page, which reports its own showing and stay time.
 */
public class DXReportMainActivity extends FragmentActivity {
}
