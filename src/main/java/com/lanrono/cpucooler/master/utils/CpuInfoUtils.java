/*
 * Reads CPU facts from sysfs and turns them into numbers for display: core count, cpu0's maximum
 * frequency, memory size and a clamped usage percent. Each method works on its own. The only
 * shared state is the static monitor used for usage.
 */
package com.lanrono.cpucooler.master.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.cpuguard.CpuMonitor;

public class CpuInfoUtils {
    private static CpuMonitor cpuMonitor = new CpuMonitor();
    /**
     * Counts cpu0, cpu1 and upward, and stops at the first missing directory. With cpu0 to cpu3
     * present it returns 4, with cpu0 missing it returns 0, and it never returns more than 10.
     */
    public static int countCpuCores() {
        int cores = 0;
        for (int i = 0; i < 10; i++) {
            File cpuDir = new File("/sys/devices/system/cpu/", "cpu" + (i));
            if (cpuDir.exists() && cpuDir.isDirectory()) {
                cores++;
            } else {
                break;
            }
        }
        return cores;
    }

    private static boolean hasCpuFreqFile() {
        return new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").exists();
    }

    public static String getMaxFrequency() {
        if (!hasCpuFreqFile()) {
            return null;
        }
        // Stays "0" when reading or parsing fails, while a missing file returns null, so callers
        // can get two different failure values.
        String maxFreq = "0";
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        DecimalFormat decimalFormat = new DecimalFormat("0");
        try {
            fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            bufferedReader = new BufferedReader(fileReader, 512);
            StringBuilder builder = new StringBuilder();
            int i;
            while ((i = bufferedReader.read()) != -1) {
                builder.append((char) i);
            }
            // The sysfs value is in kHz; dividing by 1000 and formatting with no decimals gives
            // MHz, so "1800000" becomes "1800". parseDouble ignores the trailing newline.
            maxFreq = decimalFormat.format(Double.parseDouble(builder.toString()) / 1000);
        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.logException("DeviceInfo", e);
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Logger.logException("DeviceInfo", e);
                }
            }
        }
        return maxFreq;
    }

    public static int getMemoryMb() {
        // Integer-divides the second element of MemoryUtils.getMemoryInfo() by 1024.
        return MemoryUtils.getMemoryInfo()[1] / 1024;
    }

    /**
     * The CpuMonitor is static and shared, so every caller updates the same instance. A reading
     * outside 1 to 100 is reported as 0 or 100.
     */
    public static int getUsagePercent() {
        cpuMonitor.update(true);
        int cpuUsageValue = cpuMonitor.getCpuUsagePercent();
        if (cpuUsageValue <= 0 || cpuUsageValue > 100) {
            cpuUsageValue = cpuUsageValue <= 0 ? 0 : 100;
        }
        return cpuUsageValue;
    }
}
