/*
 * Picks the services to use from the default locale's country.
 */
package com.lanrono.cpucooler.master.utils;

import java.util.Locale;

/**
 * Facts about the device that decide which services the app uses.
 */
public class DeviceUtils {

    /** Facebook's services are left out where they are blocked (mainland China). */
    public static boolean isFacebookAllowed() {
        // The comparison ignores case, and only the locale decides, never network or SIM data.
        return !"CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
