/*
 * One shared instance, made on first use, passes the page's resume on to the notification
 * singleton, which cancels its notification.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

/**
 * Keeps the overheating notification in step with the scan page it leads to.
 */
public class CpuGuardUiController {

    private static CpuGuardUiController instance;

    public static CpuGuardUiController getInstance() {
        if (instance == null) {
            instance = new CpuGuardUiController();
        }
        return instance;
    }

    /**
     * The scan page is showing, so the notification that points to it has done its job.
     */
    public void onPageResumed() {
        CpuGuardNotification.getInstance().cancelNotification();
    }
}
