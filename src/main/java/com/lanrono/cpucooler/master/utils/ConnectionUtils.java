/*
 * Reads the active network from the system ConnectivityManager. Both public queries go through
 * getActiveNetwork and count a missing manager, no active network, or one that is not connected as
 * offline.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's active network, as ConnectivityManager reports it.
 */
public class ConnectionUtils {

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** The active network's ConnectivityManager.TYPE_* value, or -1 when there is none. */
    public static int getConnectionType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but is not connected also yields -1, matching isConnected
        // returning false.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
