/*
 * Receives broadcasts with an empty onReceive, so a delivered broadcast has no effect.
 */
package com.lanrono.cpucooler.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
