package com.shockad.base;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's ad network set-up. There is no ad network here: each call only logs.
 */
public final class DuAdNetwork {
    private static final String TAG = "DuAdNetwork";

    private DuAdNetwork() {
    }

    public static void init(Context context, String configJson) {
        Log.i(TAG, "init: stand-in, no ads will be served");
    }

    public static void setEnvironment(String environment) {
        Log.i(TAG, "environment " + environment);
    }

    public static void setEnabled(boolean enabled) {
        Log.i(TAG, "enabled " + enabled);
    }
}
