/*
 * Reads sizes from the resources' DisplayMetrics, which report pixels.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;
import android.view.View;

/**
 * Screen sizes and dp conversion.
 */
public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, giving 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A dialog that wraps its content is closed by a touch outside its window, so the layout's
     * own blank area is not shown.
     */
    public static void setupBlankArea(View blankArea, Context context) {
        // A null view is ignored, so layouts without the blank area can call this too.
        if (blankArea != null) {
            blankArea.setVisibility(View.GONE);
        }
    }
}
