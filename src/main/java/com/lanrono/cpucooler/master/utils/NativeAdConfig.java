/*
 * Holds three numeric placement ids and a JSON string that lists native ad slots, each with a pid
 * and per-network ids.
 */
package com.lanrono.cpucooler.master.utils;

public final class NativeAdConfig {

    public static final int firstPid = 11158;

    public static final int secondPid = 11263;

    public static final int thirdPid = 12336;

    /**
     * Two slot objects are listed. The first carries ids for several networks plus a defPri
     * priority string; the second carries a single network id list.
     */
    public static final String configJson = "{"
            + "\"native\":[{"
            + "\"pid\":" + firstPid + ","
            + "\"fbids\":[\"FACEBOOK_PLACEMENT_ID_1\"],"
            + "\"mpids\":[\"MOPUB_AD_UNIT_ID\"],"
            + "\"imid\":\"INMOBI_PLACEMENT_ID\","
            + "\"defPri\":\"facebook#download\","
            + "\"amid\":\"ADMOB_AD_UNIT_ID\""
            + "}"
            + ",{"
            + "\"pid\":"+ thirdPid + ","
            + "\"fbids\":[\"FACEBOOK_PLACEMENT_ID_2\"]"
            + "}"
            + "]"
            + "}";
}
