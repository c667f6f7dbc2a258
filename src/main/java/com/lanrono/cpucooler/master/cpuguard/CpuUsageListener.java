package com.lanrono.cpucooler.master.cpuguard;

import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.AppData;

import java.util.List;

/**
 * Receives one result: whether usage is normal, its level, and the per-package usage list.
 */
public interface CpuUsageListener {

    public void onUsageResult(boolean normal, int level, List<AppData> appList);
}
