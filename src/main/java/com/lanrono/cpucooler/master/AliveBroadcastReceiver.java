/*
 * On each "alarm_receiver" broadcast, flushes pending stats and schedules the same broadcast again
 * half a day ahead as a wakeup alarm. Together with CoolerMasterApp.registerAliveAlarm, which sets
 * the first alarm, this keeps a recurring twelve-hour cycle going. A null intent or any other
 * action is ignored.
 */
package com.lanrono.cpucooler.master;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AliveBroadcastReceiver extends BroadcastReceiver {

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("alarm_receiver".equals(action)) {
                StatsReportHelper.flush();

                // The intent has the same component, action and request code 0 as the one built in
                // CoolerMasterApp.registerAliveAlarm. That makes FLAG_UPDATE_CURRENT return the
                // matching PendingIntent, so the new alarm replaces the old one instead of adding
                // a second.
                Intent i = new Intent(context, AliveBroadcastReceiver.class);
                i.setAction("alarm_receiver");

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // setExact is used from KitKat on, where set is inexact.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
                }
            }
        }
    }
}
