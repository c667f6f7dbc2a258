package com.shockapi.dxservice.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the maker's stats reporter: each report becomes a log line and nothing is sent.
 */
public class b {
    private static final String TAG = "StatsReporter";

    private b() {
    }

    public static b a(Context context) {
        return new b();
    }

    /** Reports an action code. */
    public void a(int code) {
        Log.d(TAG, "action " + code);
    }

    /** Sends pending reports. */
    public void a() {
        Log.d(TAG, "send pending");
    }

    /** Writes pending reports out. */
    public void b() {
        Log.d(TAG, "flush");
    }

    public void a(String key, int a, int b, int c, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void a(String key, int a, int b, int c, JSONObject value) {
        Log.d(TAG, key + " = " + value);
    }

    public void a(String category, String key, Number value) {
        Log.d(TAG, category + "/" + key + " = " + value);
    }
}
