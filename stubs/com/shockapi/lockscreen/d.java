package com.shockapi.lockscreen;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's lock-screen status report: a log line.
 */
public final class d {
    private d() {
    }

    public static void b(Context context) {
        LockScreenManager manager = LockScreenManager.getInstance(context);
        Log.i("LockScreen", "status enabled=" + manager.isEnabled()
                + " openedBefore=" + manager.isOpenedBefore()
                + " closedByUser=" + manager.isClosedByUser());
    }
}
