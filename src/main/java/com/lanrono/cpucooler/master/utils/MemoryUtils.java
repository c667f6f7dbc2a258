/*
 * Scans /proc/meminfo line by line, keeping the last MemTotal, MemFree and MemAvailable figures it
 * meets, and returns available memory together with the total.
 */
package com.lanrono.cpucooler.master.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Memory figures from /proc/meminfo.
 */
public class MemoryUtils {

    /**
     * Free and total memory in kB: {free, total}. Free is MemAvailable where the kernel gives it,
     * else MemFree. Both are 0 when the file can't be read.
     */
    public static int[] getMemoryInfo() {
        int total = 0;
        // The -1 marks MemAvailable as not yet seen, so a real reading of 0 is kept rather than
        // replaced by MemFree.
        int free = -1;
        int memFree = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    total = TemperatureUtils.parseFirstInt(line, 0);
                } else if (line.startsWith("MemFree:")) {
                    memFree = TemperatureUtils.parseFirstInt(line, 0);
                } else if (line.startsWith("MemAvailable:")) {
                    free = TemperatureUtils.parseFirstInt(line, 0);
                }
            }
        } catch (IOException e) {
            // unreadable: the values read so far stand
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Falls back to MemFree when no MemAvailable line appeared. A read failure keeps whatever
        // was read before it, so a failure at the start leaves both at 0.
        return new int[] {free < 0 ? memFree : free, total};
    }
}
