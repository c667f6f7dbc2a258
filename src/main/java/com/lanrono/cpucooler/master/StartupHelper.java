/*
 * Wires the remote-config consumers to the notify library's DataPipe once at application start.
 * The CPU protect config registers its own listener and fetches its list. The lock-screen config
 * gets a listener that passes each new JSON to LockScreenPrefs.
 */
package com.lanrono.cpucooler.master;

import android.app.Application;

import com.shockapi.library.notify.DataPipe;
import com.lanrono.cpucooler.master.cpuguard.CpuProtectConfig;
import com.lanrono.cpucooler.master.lockscreen.LockScreenPrefs;

/**
 * Hands the remote-config consumers to the notify SDK's DataPipe at start-up and applies what the
 * pipe already holds.
 */
public class StartupHelper {

    public static void init(Application application) {
        CpuProtectConfig protectConfig = CpuProtectConfig.getInstance();
        protectConfig.registerPipe();
        protectConfig.fetchProtectList();

        DataPipe.register(AppPrefs.LOCK_SCREEN_CONFIG_KEY, new DataPipe.Listener() {
            @Override
            public void onDataChanged(String key, String json) {
                LockScreenPrefs.applyRemoteConfig(json);
            }
        });
        // Applies the value the pipe already holds, in addition to the later changes the listener
        // hears.
        LockScreenPrefs.applyRemoteConfig(DataPipe.get(AppPrefs.LOCK_SCREEN_CONFIG_KEY));
    }
}
