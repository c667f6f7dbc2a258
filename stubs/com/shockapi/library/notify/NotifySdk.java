package com.shockapi.library.notify;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's notify SDK set-up. It only logs the configuration it is given; there is
 * no server behind it, so nothing arrives through {@link DataPipe}.
 */
public final class NotifySdk {
    private NotifySdk() {
    }

    public static void init(Configuration config) {
        Log.i("NotifySdk", "init env " + config.environment + ", event " + config.uBaseEvent);
    }

    /** Settings the app hands to the SDK. */
    public static class Configuration {
        public Context context;
        public boolean disableFacebookCard;
        public String uBaseEvent;
        public String environment;
    }
}
