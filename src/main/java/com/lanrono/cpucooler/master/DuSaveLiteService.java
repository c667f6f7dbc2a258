/*
 * Runs as a started, unbindable service that does no work of its own. Below API 18 it moves itself
 * to the foreground with an empty notification with id 101.
 */
package com.lanrono.cpucooler.master;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class DuSaveLiteService extends Service {

    private static final int sdkInt = Build.VERSION.SDK_INT;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!isJellyBeanMr2OrLater()) {

            startForeground(101, new Notification());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isJellyBeanMr2OrLater() {
        return sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
