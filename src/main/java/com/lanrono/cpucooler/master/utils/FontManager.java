/*
 * Loads three font weights from assets once and hands them out through one process-wide instance,
 * but only while the app's locale is English; otherwise each getter returns null. The locale is
 * checked on every call, so a configuration change affects later calls.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

public class FontManager {
    private static FontManager instance;
    private Context appContext;
    private Typeface mediumFont;
    private Typeface lightFont;
    private Typeface regularFont;

    private FontManager(Context context) {
        // Keeps the application context so the instance does not hold on to the first caller's
        // activity.
        appContext = context.getApplicationContext();
        mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    /**
     * Only the first caller's context is used to build the instance; later contexts are ignored.
     */
    public static FontManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FontManager.class) {
                if (instance == null) {
                    instance = new FontManager(context);
                }
            }
        }
        return instance;
    }

    public Typeface getMediumFont() {
        return isEnglishLocale() ? mediumFont : null;
    }

    public Typeface getLightFont() {
        return isEnglishLocale() ? lightFont : null;
    }

    public Typeface getRegularFont() {
        return isEnglishLocale() ? regularFont : null;
    }

    public boolean isEnglishLocale() {
        try {
            Locale locale = appContext.getResources().getConfiguration().locale;
            // Compares the locale's string form, so "en" and "en_US" both match.
            if (locale.toString().startsWith("en")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        // Any failure while reading the configuration counts as not English.
        return false;
    }
}
