/*
 * Reports whether a view is hardware accelerated, with the method looked up by reflection.
 */
package com.lanrono.cpucooler.master.utils;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

public class ViewUtils {

    public static boolean isHardwareAccelerated(View view) {
        boolean hardwareAccelerated = false;
        // Below API 11 the answer is always false, and any failure during lookup or invoke also
        // yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method m = View.class.getMethod("isHardwareAccelerated");
                hardwareAccelerated = (Boolean) m.invoke(view);
            } catch (Exception ignore) {
            }
        }
        return hardwareAccelerated;
    }
}
