/*
 * On any broadcast, whatever its action, clears the notification singleton's notified flag.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The overheating notification's delete intent: the user swiped it away, so it is no longer shown.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CpuGuardNotification.getInstance().setNotified(false);
    }
}
