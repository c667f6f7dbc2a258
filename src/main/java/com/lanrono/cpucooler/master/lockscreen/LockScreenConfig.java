/*
 * Holds the remote settings for recommending the lock screen: an on/off switch, a maximum number
 * of prompts, a protection window after install, and a gap between prompts. Times are kept in
 * milliseconds and parsed from hour values in a JSON string. LockScreenPrefs calls parse and
 * persists the result.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 锁屏推荐配置.<br>
 */
final class LockScreenConfig {

    /* 推荐锁屏开关 */
    boolean recommendSwitch = false;
    /* 展示的次数 */
    int recommendShowTimes = 3;
    /* 新安装保护时间 */
    long recommendNewProTime = 8 * 3600 * 1000L;
    /* 显示时间间隔 */
    long recommendGapTime = 36 * 3600 * 1000L;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(", recommendSwitch :").append(recommendSwitch);
        sb.append(", recommendShowTimes: ").append(recommendShowTimes);
        sb.append(", recommendNewProTime: ").append(recommendNewProTime);
        sb.append(", recommendGapTime: ").append(recommendGapTime);
        return sb.toString();
    }

    /**
     * Null or empty text gives null. Invalid JSON, or a protect_time or show_interval that is not
     * an int, gives defaults (switch off, 3 shows, 8 h, 36 h). Any other throwable is swallowed
     * and also leaves null.
     */
    static LockScreenConfig parse(String config) {
        LockScreenConfig result = null;
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject json = new JSONObject(config);
                result = parseJson(json);
            } catch (JSONException e) {
                result = new LockScreenConfig();    // 配置无法解析，则给一个默认配置
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    private static LockScreenConfig parseJson(JSONObject json) throws JSONException {
        // optBoolean yields false when "switch" is absent or not a boolean, so the recommendation
        // stays off.
        boolean switchState = json.optBoolean("switch", false);

        // 28800000 ms is 8 hours, the same as the field default.
        long protectTime = 28800000L;
        if (json.has("protect_time")) {
            // Hours become milliseconds. Multiplying by 1L first makes the product a long, so 600
            // hours gives 2,160,000,000 ms instead of overflowing an int.
            protectTime = json.getInt("protect_time") * 1L * 60 * 60 * 1000;
        }

        long showIntervalTime = 36 * 60 * 60 * 1000L;
        if (json.has("show_interval")) {
            showIntervalTime = json.getInt("show_interval") * 1L * 60 * 60 * 1000;
        }

        // Falls back to 3 when show_times is missing or not numeric.
        int showTimes = json.optInt("show_times", 3);

        LockScreenConfig config = new LockScreenConfig();
        config.recommendSwitch = switchState;
        config.recommendNewProTime = protectTime;
        config.recommendGapTime = showIntervalTime;
        config.recommendShowTimes = showTimes;

        return config;
    }

}
