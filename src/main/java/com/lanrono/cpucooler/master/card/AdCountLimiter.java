/*
 * Keeps per-page counts in the "ad_count_limit" SharedPreferences file, along with the time of the
 * last reset. Reading a count first clears all page counts once a day has passed since that time.
 * The TOTAL key is never stored; it is worked out by summing every other page. increment does not
 * check the reset time, so a count is only cleared on the next read.
 */
package com.lanrono.cpucooler.master.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.lanrono.cpucooler.master.CoolerMasterApp;

import java.util.LinkedList;
import java.util.List;

public class AdCountLimiter {
    private final SharedPreferences prefs;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AdCountLimiter instance = null;

    public static AdCountLimiter getInstance() {
        if (instance == null) {
            instance = new AdCountLimiter();
        }
        return instance;
    }

    private AdCountLimiter() {
        prefs = CoolerMasterApp.instance.getSharedPreferences("ad_count_limit", Context.MODE_PRIVATE);
    }

    /**
     * TOTAL is skipped because it is never stored.
     */
    private void resetCounts() {
        for (PageKey key : PageKey.values()) {
            if (key != PageKey.TOTAL)
                saveCount(key.toString(), 0);
        }
    }

    private void resetDailyIfDue() {
        long lastTime = loadReloadTime();
        long now = System.currentTimeMillis();
        // With no stored time (0) the first call resets at once.
        if (now - lastTime < DateUtils.DAY_IN_MILLIS)
            return;
        // The new time is saved before the counts are cleared, so nested getCount calls for TOTAL
        // don't reset again.
        saveReloadTime(now);
        resetCounts();
    }

    private <T> LinkedList<T> toLinkedList(T[] data) {
        LinkedList<T> result = new LinkedList<>();
        for (int i = 0, len = data.length; i < len; i++) {
            result.add(data[i]);
        }
        return result;
    }

    /**
     * For TOTAL it sums the stored counts of every other key; with A at 2 and B at 3 it returns 5.
     */
    public int getCount(PageKey key) {
        resetDailyIfDue();

        int count = 0;
        if (key == PageKey.TOTAL) {
            List<PageKey> list = toLinkedList(PageKey.values());
            list.remove(PageKey.TOTAL);
            for (PageKey k : list) {
                count += getCount(k);
            }
        } else {
            count = loadCount(key.name());
        }

        return count;
    }

    public void increment(PageKey key) {
        if (key == null)
            return;
        final String name = key.toString();
        int count = loadCount(name);
        // Pre-increment stores the new value, so a stored 2 becomes 3.
        saveCount(name, ++count);
    }

    private void saveCount(String name, int count) {
        prefs.edit().putInt(name, count).apply();
    }

    private int loadCount(String name) {
        return prefs.getInt(name, 0);
    }

    private void saveReloadTime(long time) {
        prefs.edit().putLong("need_reload_time", time).apply();
    }

    private long loadReloadTime() {
        return prefs.getLong("need_reload_time", 0L);
    }
}
