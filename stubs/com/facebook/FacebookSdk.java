package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's entry point: initialising only logs.
 */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Only logs; the real SDK sets itself up here.
        Log.i("FacebookSdk", "sdkInitialize: stand-in, nothing to set up");
    }
}
