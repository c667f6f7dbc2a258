package com.shock1.code.resultcard;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's result-card SDK set-up. There are no result cards here: each call only
 * logs.
 */
public final class ResultCardManager {
    private static final String TAG = "ResultCardManager";

    private ResultCardManager() {
    }

    public static void init(Context context, String placement) {
        Log.i(TAG, "init " + placement + ": stand-in, no cards");
    }

    public static void setConfig(Config config) {
        Log.i(TAG, "config " + config.environment + " pid " + config.pid);
    }

    /** Settings handed to the SDK. */
    public static class Config {
        public String environment;
        public int pid;

        public Config(Context context, boolean debug) {
        }
    }
}
