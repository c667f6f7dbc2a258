package com.shockapi.lockscreen;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the maker's lock-screen helper: closes a shown lock screen.
 */
public final class LockScreenHelper {
    static final String ACTION_CLOSE = "com.shockapi.lockscreen.action.CLOSE";

    private LockScreenHelper() {
    }

    /** Every shown {@link LockScreenContainer} finishes when it gets this broadcast. */
    public static void closeLockScreen(Context context) {
        Intent intent = new Intent(ACTION_CLOSE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
