package com.shockapi.lockscreen.monitor;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Stand-in for the maker's screen-state helper.
 */
public final class ScreenMonitor {
    private ScreenMonitor() {
    }

    /** A guide may show only while the user is at the phone: screen on and not locked. */
    @SuppressWarnings("deprecation")
    public static boolean canShowGuide(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean screenOn = power == null || power.isScreenOn();
        boolean locked = keyguard != null && keyguard.inKeyguardRestrictedInputMode();
        return screenOn && !locked;
    }
}
