/*
 * Pulls the first run of digits out of text, and formats a temperature in the unit chosen in
 * AppSettings, returning the number and the unit label separately.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;

import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.R;

public class TemperatureUtils {
    /**
     * Returns the first unbroken run of ASCII digits, so "temp: 42.5C" gives 42, and text with no
     * digit gives defVal. A minus sign is skipped, and a run too long for int throws
     * NumberFormatException.
     */
    public static int parseFirstInt(String str, int defVal) {
        int len = str.length();
        for(int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if(c >= '0' && c <= '9') {
                int end = i + 1;
                while(end < len) {
                    c = str.charAt(end);
                    if(c >= '0' && c <= '9') {
                        end = end + 1;
                    } else {
                        break;
                    }
                }
                return Integer.parseInt(str.substring(i, end));
            }
        }
        return defVal;
    }

    // temp is given in tenths of a degree Celsius
    public static String[] formatTemperature(Context context, int temp) {
        String numText, unitText;
        if (AppSettings.isCelsius()) {
            // 375 becomes "37.5".
            numText = Double.toString((temp) / 10.0);
            unitText = context.getString(R.string.celsius);
        } else {
            // Works in tenths: F×10 = C×10 × 9/5 + 320, so 375 gives 675 + 320 = 995, shown as
            // "99.5". The integer division truncates, so 371 gives 667 + 320 = 987, shown as
            // "98.7".
            numText = Float.toString(Math.round(320 + temp * 9 / 5) / 10f);
            unitText = context.getString(R.string.fahrenheit);
        }
        return new String[] {numText, unitText};
    }
}
