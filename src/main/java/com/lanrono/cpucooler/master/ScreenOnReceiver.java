/*
 * Receives a broadcast, stores the application instance and logs the call. It also acts as a
 * CpuProcessor state listener, and its onAbnormalChange gets the PowerManager through that stored
 * instance, so onReceive must have run first.
 */
package com.lanrono.cpucooler.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanrono.cpucooler.master.cpuguard.CpuProcessor;

public class ScreenOnReceiver extends BroadcastReceiver implements CpuProcessor.StateListener {

    private CoolerMasterApp app;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.app = CoolerMasterApp.instance;

        Logger.log("ScreenOnReceiver", "onReceive()");

        String action = intent.getAction();
    }

    @Override
    public void onAbnormalChange(boolean normal) {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    }

}
