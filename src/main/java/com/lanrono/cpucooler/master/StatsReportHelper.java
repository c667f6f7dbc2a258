/*
 * Static helpers that turn app events into small JSON objects or category/key/number triples and
 * hand them to one shared reporter. Most methods drop bad input first: empty keys, the key "nnr"
 * and non-positive values. Most swallow or only log JSON failures, so a bad event is simply not
 * sent. reportStatusIfDue is limited to once per 12 hours by a timestamp in AppSettings, and its
 * batch of status events is handed to n.a as a Runnable.
 */
package com.lanrono.cpucooler.master;

import android.content.Context;
import android.text.TextUtils;

import com.shockapi.library.notify.h.n;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.utils.BuildRevision;
import com.lanrono.cpucooler.master.utils.ConnectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsReportHelper {
    /**
     * Built once, when the class is first loaded, from whatever CoolerMasterApp.instance holds at
     * that moment; every method below goes through this one object.
     */
    private static final com.shockapi.dxservice.core.b reporter = com.shockapi.dxservice.core.b.a(CoolerMasterApp.instance);

    public static void reportActionCode(int code) {
        reporter.a(code);
    }

    private static void flushReports() {
        reporter.a();
    }

    public static void flush() {
        reporter.b();
    }

    public static void reportKeyValue(String key, String value) {
        // reportKeyValue and reportJson pass the same fixed 0, 1, 4 arguments; only reportReferrer
        // passes a different set.
        reporter.a(key, 0, 1, 4, value);
    }

    public static void reportNumber(String category, String key, Number value) {
        reporter.a(category, key, value);
    }

    public static void reportJson(String key, JSONObject json) {
        reporter.a(key, 0, 1, 4, json);
    }

    public static void reportName(String name) {
        // Null, empty and "nnr" names are dropped; otherwise the name itself becomes the key under
        // category "rassck" with count 1.
        if (TextUtils.isEmpty(name) || "nnr".equals(name)) return;
        reportNumber("rassck", name, 1);
    }
    public static void reportLongValue(String key, long value) {
        // Rejects empty or "nnr" keys and values of zero or less; for key "x" and value 42 the
        // event is {"x":"42"} under "rasstk", the number sent as a string.
        if (TextUtils.isEmpty(key) || "nnr".equals(key) || value <= 0) return;
        JSONObject json = new JSONObject();
        try {
            json.put(key, String.valueOf(value));
            StatsReportHelper.reportJson("rasstk", json);
        } catch (JSONException ignore) {
        }
    }
    public static void reportActivity(int type, String name) {
        String activityKey = null;
        // Only types 1 to 6 map to a key; any other type leaves activityKey null.
        switch (type) {
            case 1:
                activityKey = "act1";
                break;
            case 2:
                activityKey = "act2";
                break;
            case 3:
                activityKey = "act3";
                break;
            case 4:
                activityKey = "act4";
                break;
            case 5:
                activityKey = "act5";
                break;
            case 6:
                activityKey = "act6";
                break;
        }
        // Runs for every type, including ones with no key, before the pending-launch flag is
        // looked at.
        flushReports();
        // Only types 1 and 2 clear the pending-launch flag, and only if it is set.
        if (type == 1 || type == 2) {
            if (AppSettings.isLaunchPending()) {
                AppSettings.clearLaunchPending();
            }
        }
        if (AppSettings.shouldReportActivity(type)) {
            reportNumber("class", activityKey, 1);
        }
    }

    /**
     * Sends a fixed "card":"cardheader" with the page label and action name; a null key throws
     * NullPointerException from getLabel, which the JSONException handler does not catch.
     */
    public static void reportCardClick(PageKey key, String name) {
        try {
            JSONObject json = new JSONObject();
            json.put("card", "cardheader");
            json.put("page", key.getLabel());
            json.put("act", name);
            reportJson("cichrk", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportCardPosition(PageKey key, int position) {
        try {
            JSONObject json = new JSONObject();
            json.put("pos", position);
            json.put("page", key.getLabel());
            reportJson("rppk", json);
        } catch (JSONException e) {
            Logger.logError("StatsReportHelper", e);
        }
    }

    /**
     * Same guards and string encoding as reportLongValue, but reported under "raaantk".
     */
    public static void reportTimedValue(String key, long value) {
        if (TextUtils.isEmpty(key) || "nnr".equals(key) || value <= 0) return;
        JSONObject json = new JSONObject();
        try {
            json.put(key, String.valueOf(value));
            StatsReportHelper.reportJson("raaantk", json);
        } catch (JSONException ignore) {
        }
    }

    /**
     * The page name is the JSON key and the current connection type, as a string, its value; for
     * page "main" and type 1 this sends {"main":"1"}; any exception is swallowed after logging is
     * attempted.
     */
    public static void reportPageShow(Context context, String page) {
        int connectionType = ConnectionUtils.getConnectionType(context);
        JSONObject json = new JSONObject();
        try {
            json.put(page, String.valueOf(connectionType));
            Logger.log("StatsReportHelper", "page show : " + page + " " + json.toString());
            StatsReportHelper.reportJson("crstk", json);
        } catch (Exception ex) {
        }
    }

    public static void reportCardScreen(String name, int sf) {
        JSONObject json = new JSONObject();
        try {
            json.put("crpage", name);
            json.put("crsf", sf);
            StatsReportHelper.reportJson("crsfk", json);
        } catch (Exception ignore) {
        }
    }

    /**
     * No guard on duration, so zero or negative durations are sent as they are, as strings keyed
     * by page.
     */
    public static void reportPageDismiss(String page, long duration) {
        JSONObject json = new JSONObject();
        try {
            json.put(page, String.valueOf(duration));
            Logger.log("StatsReportHelper", "page dismiss : " + page + " " + json.toString());
            StatsReportHelper.reportJson("crdtk", json);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the current wall-clock time in milliseconds next to the referrer and uses its own
     * argument set rather than reportJson's.
     */
    public static void reportReferrer(String referrer) {
        try {
            JSONObject json = new JSONObject();
            json.put("r", referrer);
            json.put("r_t", System.currentTimeMillis());
            reporter.a("install_referrer", 0, 0, 4, json);
        } catch (JSONException ignore) {

        }
    }

    public static void reportStatusIfDue() {
        long now = System.currentTimeMillis();
        long before = AppSettings.getLastStatusReportTime();
        // The window is 43,200,000 ms; with a last report at 1,000,000 the next one is allowed
        // from 44,200,000; a clock set back before the stored time keeps the gate closed longer.
        if (now < before + 12 * 3600 * 1000l) {
            Logger.log("StatsReportHelper", "Ignore status report in 12 hours.");
            return;
        }

        // Stored before the batch runs, so a second call right away is gated even if the batch
        // later fails.
        AppSettings.setLastStatusReportTime(now);
        n.a(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable means one failing step skips the remaining steps but never
                // escapes run.
                try {
                    reportNumber("status", "b", 1);
                    reportChargeState();
                    reportNetworkState();
                    reportSign();
                    com.shockapi.lockscreen.d.b(CoolerMasterApp.instance);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The revision string becomes the key under category "sign"; nothing is sent when it is null.
     */
    private static void reportSign() {
        String sign = BuildRevision.getRevision();
        if (sign != null)
            reportNumber("sign", sign, 1);
    }

    /**
     * Shares category "setcj" with reportNetworkState but encodes its flag as "c" or "f", while
     * that one sends 1 or 0.
     */
    private static void reportChargeState() {
        try {
            JSONObject json = new JSONObject();
            json.put("ssts", AppSettings.isChargeStateOn() ? "c" : "f");
            reportJson("setcj", json);
        } catch (JSONException ignore) {
        }
    }

    private static void reportNetworkState() {
        try {
            JSONObject json = new JSONObject();
            json.put("ssns", AppSettings.isNetworkStateOn() ? 1 : 0);
            reportJson("setcj", json);
        } catch (JSONException ignore) {
        }
    }

    public static void scheduleStatusCheck(Context context) {
        String statusData = AppSettings.getStatusData();
        long now = System.currentTimeMillis();
        long lastTime = AppSettings.getLastStatusTime();
        // Delay is 67000 ms only when there is no stored status data and the last status time is
        // under 67 s ago; otherwise 0. Example: empty data, last time 10 s ago gives 67000.
        int delayMillis = TextUtils.isEmpty(statusData) && now - lastTime < 67000 ? 67000 : 0;

        n.a(new Runnable() {
            @Override
            public void run() {
            }
        }, delayMillis);
    }
}
