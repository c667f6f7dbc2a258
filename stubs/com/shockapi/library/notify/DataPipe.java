package com.shockapi.library.notify;

import java.util.HashMap;

/**
 * Stand-in for the maker's remote-config channel. No server pushes here: {@link #get} answers null
 * and a registered listener is kept per key but never called.
 */
public final class DataPipe {
    private static HashMap<String, Listener> listeners;

    private DataPipe() {
    }

    /** Keeps the listener for the key, replacing any earlier one. */
    public static synchronized void register(String key, Listener listener) {
        if (listeners == null) {
            listeners = new HashMap<String, Listener>();
        }
        listeners.put(key, listener);
    }

    /** The last pushed value of the key: null, as nothing is ever pushed. */
    public static String get(String key) {
        return null;
    }

    /** Hears a key's new value. */
    public interface Listener {
        void onDataChanged(String key, String value);
    }
}
