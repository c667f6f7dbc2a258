package com.shockapi.process;

/**
 * Stand-in for the maker's running-process record: one running app process, its uid and the
 * package it belongs to.
 */
public class RunningAppInfo {
    public final int uid;
    private final String packageName;

    RunningAppInfo(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
