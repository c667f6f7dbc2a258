/*
 * Returns a fixed revision label, the same string on every call.
 */
package com.lanrono.cpucooler.master.utils;

public class BuildRevision {
    public static String getRevision() {
        return "r1";
    }
}
