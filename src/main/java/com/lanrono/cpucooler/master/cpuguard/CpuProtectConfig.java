/*
 * Keeps CPU-protection settings that arrive as JSON through DataPipe in a private
 * SharedPreferences file, and answers questions against them with built-in defaults. JSON is
 * either pushed to the registered pipe listener or pulled by fetchProtectList. Both paths store it
 * through saveConfig and then notify the single ProtectListListener. saveConfig writes only the
 * keys that are present with non-negative values (and a non-empty cpl string), so other stored
 * settings stay as they were. isCpuWithinLimits and isDeviceSupported compare live device readings
 * with the stored limits.
 */
package com.lanrono.cpucooler.master.cpuguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.shockapi.library.notify.DataPipe;
import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.utils.CpuInfoUtils;
import com.lanrono.cpucooler.master.utils.ScreenUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuProtectConfig {

    /**
     * These strings are both the JSON field names and the preference keys, except cpl, which is
     * stored under protectListKey. Renaming one leaves previously stored values behind.
     */
    private static final String CPL = "cpl";
    private static final String LOW_CPU_TEMP = "low_cpu_temp";
    private static final String LOW_CPU_USAGE = "low_cpu_usage";
    private static final String HIGH_CPU_TEMP = "hight_cpu_temp";
    private static final String HIGH_CPU_USAGE = "hight_cpu_usage";
    private static final String CPU_NUM = "cpu_num";
    private static final String CPU_FRE = "cpu_fre";
    private static final String CPU_RAM = "cpu_ram";
    private static final String VERSION = "version";
    private static final String SCREEN_HEIGHT = "screen_height";
    private static final String SCREEN_WIDTH = "screen_width";

    private static CpuProtectConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The comma-separated list read from the cpl field is stored under this key.
     */
    private final String protectListKey = "cpu_pro_list";
    private ProtectListListener protectListListener;
    /**
     * Pushed updates are handled only for the protect-list key; a null key or any other key is
     * ignored.
     */
    DataPipe.Listener pipeListener = new DataPipe.Listener() {

        @Override
        public void onDataChanged(String key, String jsonEncodeObject) {
            if (key == null) {
                return;
            }
            if (AppPrefs.CPU_PROTECT_LIST_KEY.equals(key)) {
                Logger.log("CpuDataMgr", "registDataPipe cpu protect list === %s", jsonEncodeObject);
                saveConfig(jsonEncodeObject);
                if (protectListListener != null) {
                    protectListListener.onProtectListChanged();
                }
            }
        }
    };

    /**
     * Reads CoolerMasterApp.instance, so that instance must already be set when getInstance first
     * runs.
     */
    private CpuProtectConfig() {
        context = CoolerMasterApp.instance.getApplicationContext();
        prefs = context.getSharedPreferences("cpu_protect_list", Context.MODE_PRIVATE);
    }

    public static CpuProtectConfig getInstance() {
        if (instance == null) {
            instance = new CpuProtectConfig();
        }
        return instance;
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null disables
     * notification.
     */
    public void setProtectListListener(ProtectListListener protectListListener) {
        this.protectListListener = protectListListener;
    }

    public void registerPipe() {
        DataPipe.register(AppPrefs.CPU_PROTECT_LIST_KEY, pipeListener);
    }

    /**
     * Notifies the listener even when the fetched value is empty and nothing was saved.
     */
    public void fetchProtectList() {
        String protectListJson = DataPipe.get(AppPrefs.CPU_PROTECT_LIST_KEY);
        Logger.log("CpuDataMgr", "getDataPipe cpu protect list === %s", protectListJson);
        saveConfig(protectListJson);
        if (protectListListener != null) {
            protectListListener.onProtectListChanged();
        }
    }

    /**
     * A null or empty string is skipped entirely. optInt with default -1 turns a missing or
     * non-numeric field into -1, which is not written, while 0 is stored.
     */
    private void saveConfig(final String jsonEncodeObject) {

        if (!TextUtils.isEmpty(jsonEncodeObject)) {
            SharedPreferences.Editor edit = prefs.edit();
            try {
                JSONObject jObject = new JSONObject(jsonEncodeObject);
                // optString gives an empty string when cpl is missing, so the previously stored
                // list is kept.
                final String cpl = jObject.optString(CPL);
                if (!TextUtils.isEmpty(cpl)) {
                    edit.putString(protectListKey, cpl);
                }
                int tmpLowTemp = jObject.optInt(LOW_CPU_TEMP, -1);
                if (tmpLowTemp >= 0) {
                    edit.putInt(LOW_CPU_TEMP, tmpLowTemp);
                }
                int tmpLowUsage = jObject.optInt(LOW_CPU_USAGE, -1);
                if (tmpLowUsage >= 0) {
                    edit.putInt(LOW_CPU_USAGE, tmpLowUsage);
                }
                int tmpHighTemp = jObject.optInt(HIGH_CPU_TEMP, -1);
                if (tmpHighTemp >= 0) {
                    edit.putInt(HIGH_CPU_TEMP, tmpHighTemp);
                }
                int tmpHighUsage = jObject.optInt(HIGH_CPU_USAGE, -1);
                if (tmpHighUsage >= 0) {
                    edit.putInt(HIGH_CPU_USAGE, tmpHighUsage);
                }

                final int cpuNum = jObject.optInt(CPU_NUM, -1);
                if (cpuNum >= 0) {
                    edit.putInt(CPU_NUM, cpuNum);
                }

                final int cpuFre = jObject.optInt(CPU_FRE, -1);
                if (cpuFre >= 0) {
                    edit.putInt(CPU_FRE, cpuFre);
                }

                final int cpuRam = jObject.optInt(CPU_RAM, -1);
                if (cpuRam >= 0) {
                    edit.putInt(CPU_RAM, cpuRam);
                }

                final int version = jObject.optInt(VERSION, -1);
                if (version >= 0) {
                    edit.putInt(VERSION, version);
                }

                final int screenHeight = jObject.optInt(SCREEN_HEIGHT, -1);
                if (screenHeight >= 0) {
                    edit.putInt(SCREEN_HEIGHT, screenHeight);
                }

                final int screenWidth = jObject.optInt(SCREEN_WIDTH, -1);
                if (screenWidth >= 0) {
                    edit.putInt(SCREEN_WIDTH, screenWidth);
                }
            } catch (JSONException e) {
                // ignore
            }
            // If the JSON text fails to parse, no put has happened yet, so this applies an empty
            // edit and all stored values remain.
            edit.apply();
        }
    }

    /**
     * Splits the stored list on commas without trimming; for example, "a,b,a" gives {"a","b"}.
     * With nothing stored, the set is empty.
     */
    public Set<String> getProtectSet() {
        final Set<String> set = new HashSet<String>();
        final String cpl = prefs.getString(protectListKey, null);
        if (!TextUtils.isEmpty(cpl)) {
            final String[] split = cpl.split(",");
            for (String str : split) {
                set.add(str);
            }
        }
        return set;
    }

    /**
     * Each threshold getter returns the stored value, or a fixed default (55, 70, 40, 50) when
     * none has been saved.
     */
    public int getLowCpuTemp() {
        return prefs.getInt(LOW_CPU_TEMP, 55);
    }

    public int getLowCpuUsage() {
        return prefs.getInt(LOW_CPU_USAGE, 70);
    }

    public int getHighCpuTemp() {
        return prefs.getInt(HIGH_CPU_TEMP, 40);
    }

    public int getHighCpuUsage() {
        return prefs.getInt(HIGH_CPU_USAGE, 50);
    }

    /**
     * The limit getters below follow the same pattern and are used only by the two checks at the
     * end of the class.
     */
    private int getCpuNumLimit() {
        return prefs.getInt(CPU_NUM, 1);
    }

    private int getCpuFreLimit() {
        return prefs.getInt(CPU_FRE, 1024);
    }

    private int getRamLimit() {
        return prefs.getInt(CPU_RAM, 1024);
    }

    private int getVersionLimit() {
        return prefs.getInt(VERSION, 11);
    }

    private int getScreenHeightLimit() {
        return prefs.getInt(SCREEN_HEIGHT, 480);
    }

    private int getScreenWidthLimit() {
        return prefs.getInt(SCREEN_WIDTH, 320);
    }

    /**
     * Returns true only when the device is at or below every limit. With the defaults (1 core,
     * 1024 MB, 1024), a 4-core device gives false.
     */
    public boolean isCpuWithinLimits() {
        final int cpuNum = CpuInfoUtils.countCpuCores();
        final long ramSize = CpuInfoUtils.getMemoryMb();
        final String freValue = CpuInfoUtils.getMaxFrequency();
        Logger.log("CpuDataMgr", "cpuNum = %d,ramSize = %d, freValue = %s", cpuNum,
                ramSize, freValue);
        final int cpuNumLimit = getCpuNumLimit();
        final long ramSizeLimit = getRamLimit();
        final int freValueLimit = getCpuFreLimit();

        Logger.log("CpuDataMgr", "cpuNumLimit = %d,ramSizeLimit = %d, freValueLimit = %s",
                cpuNumLimit,
                ramSizeLimit, freValueLimit);

        if (freValue == null) {
            return cpuNum <= cpuNumLimit && ramSize <= ramSizeLimit;
        } else {
            // A frequency string that is not a plain integer makes Integer.valueOf throw
            // NumberFormatException.
            final int freq = Integer.valueOf(freValue);
            return cpuNum <= cpuNumLimit && freq <= freValueLimit && ramSize <= ramSizeLimit;
        }
    }

    /**
     * Both comparisons are strict. With the defaults, SDK 11 gives false; SDK 21 with a 320x480
     * screen also gives false, while 720x1280 gives true.
     */
    public boolean isDeviceSupported() {
        final int version = Build.VERSION.SDK_INT;
        final int screenWidth = ScreenUtils.getScreenWidth(context);
        final int screenHeight = ScreenUtils.getScreenHeight(context);
        Logger.log("CpuDataMgr",
                "version = %d, screenWidth = %d ,screenHeight = %d,versionLimit = %d ,screenWidthLimt = %d,screenHeightLimit = %d",
                version, screenWidth, screenHeight, getVersionLimit(), getScreenWidthLimit(),
                getScreenHeightLimit());
        return version > getVersionLimit() && (screenWidth > getScreenWidthLimit() || screenHeight > getScreenHeightLimit());
    }

    public interface ProtectListListener {
        void onProtectListChanged();
    }

}
