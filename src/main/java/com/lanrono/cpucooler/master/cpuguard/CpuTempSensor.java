/*
 * Produces a temperature score. It uses a raw sysfs reading when that reading lies between 1 and
 * 999, and otherwise an estimate that follows CPU usage gradually on top of a battery temperature.
 * The result is capped at 90, scaled to 80 percent and raised to at least 10. The constructor
 * probes the path list once, and a failed first probe leaves the sensor unavailable for the
 * object's life. readSensorTemp keeps the index of the path that worked and never moves it back.
 * smoothTemp keeps the last estimate and its time to limit how far successive estimates may jump.
 */
package com.lanrono.cpucooler.master.cpuguard;

import android.os.SystemClock;

import com.lanrono.cpucooler.master.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Reads a temperature from the first readable known sysfs path, or builds an estimate from a
 * battery temperature and the CPU usage.
 */
public class CpuTempSensor {
    /**
     * Static buffer shared by every readFile call; at most 128 bytes of any file are read.
     */
    private static byte[] buffer = new byte[128];
    private boolean available = true;
    private boolean firstReading = true;
    private int lastTemp;
    private long lastReadTime;
    private final Random rand = new Random();
    private String[] mTempPaths = new String[14];
    /**
     * Offset added to the base temperature; it stays at 6 until the first smoothTemp call replaces
     * it.
     */
    private float smoothedTemp = 6.0f;
    private int tempIndex = 0;

    public CpuTempSensor() {
        this.mTempPaths[0] = "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp";
        this.mTempPaths[1] = "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp";
        this.mTempPaths[2] = "/sys/class/thermal/thermal_zone1/temp";
        this.mTempPaths[3] = "/sys/class/i2c-adapter/i2c-4/4-004c/temperature";
        this.mTempPaths[4] = "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature";
        this.mTempPaths[5] = "/sys/devices/platform/omap/omap_temp_sensor.0/temperature";
        this.mTempPaths[6] = "/sys/devices/platform/tegra_tmon/temp1_input";
        this.mTempPaths[7] = "/sys/kernel/debug/tegra_thermal/temp_tj";
        this.mTempPaths[8] = "/sys/devices/platform/s5p-tmu/temperature";
        this.mTempPaths[9] = "/sys/class/thermal/thermal_zone0/temp";
        this.mTempPaths[10] = "/sys/devices/virtual/thermal/thermal_zone0/temp";
        this.mTempPaths[11] = "/sys/class/hwmon/hwmon0/device/temp1_input";
        this.mTempPaths[12] = "/sys/devices/virtual/thermal/thermal_zone1/temp";
        this.mTempPaths[13] = "/sys/devices/platform/s5p-tmu/curr_temp";
        // A first reading of 0 or less, or no readable path at all, marks the sensor unavailable,
        // and readSensorTemp then always returns -1.
        this.available = readSensorTemp() > 0;
    }

    private int readSensorTemp() {
        if (this.available) {
            // Starts from the last path that worked, so a good path is read again on each call. A
            // missing file or unparsable text moves the index on, and that path is not tried
            // again.
            while (this.tempIndex <= this.mTempPaths.length - 1) {
                String rawStr = readFile(this.mTempPaths[this.tempIndex]);
                if (rawStr != null) {
                    try {
                        // The raw value is returned unscaled; getTempScore rejects values of 1000
                        // or more and uses the estimate instead.
                        return Integer.parseInt(rawStr);
                    } catch (NumberFormatException e) {
                        Logger.logError("CpuTemp", e);
                    }
                }
                this.tempIndex++;
            }
        }
        return -1;
    }

    private static String readFile(String path) {
        int length = 0;
        String text = null;
        File file = new File(path);
        if (file.exists()) {
            InputStream inputStream= null;
            try {
                inputStream = new FileInputStream(file);
                // Reads until 128 bytes are in or the stream ends; the count passed to read
                // shrinks with the space left.
                int remain = 128;
                while (length < remain) {
                    int n = inputStream.read(buffer, length, remain);
                    if (n <= 0) {
                        break;
                    }
                    length += n;
                    remain -= n;
                }
                // Decoded with the platform default charset and trimmed, so a trailing newline
                // does not break parseInt.
                text = new String(buffer, 0, length).trim();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                        Logger.logError("CpuTemp", ignored);
                    }
                }
            } catch (Exception ignored) {
                Logger.logError("CpuTemp", ignored);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored1) {
                        Logger.logError("CpuTemp", ignored1);
                    }
                }
            } catch (Throwable th1) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                        Logger.logError("CpuTemp", ignored);
                    }
                }
                throw th1;
            }
        }
        // Stays null when the file is missing or reading failed before the text was built.
        return text;
    }

    /**
     * A negative usage returns 0 and leaves the state as it was.
     */
    private int smoothTemp(int batteryTemp, int cpuUsage) {
        if (cpuUsage < 0) {
            return 0;
        }
        int temp;
        // The first call sets the offset straight from usage. Above 30 it is (usage - 30) / 1.8,
        // for example 66 gives 20; otherwise it is usage / 4 in integer division, for example 30
        // gives 7.
        if (this.firstReading) {
            if (cpuUsage > 30) {
                this.smoothedTemp = (float) ((cpuUsage - 30) / 1.8);
            } else {
                this.smoothedTemp = (float) (cpuUsage / 4);
            }
            this.firstReading = false;
        } else {
            // Later readings move toward usage / 1.8: 0.1 to 0.6 per call when 2 or more away, less
            // than 0.5 either way when closer.
            float target = (float) (cpuUsage / 1.8);
            if (this.smoothedTemp > target) {
                if (this.smoothedTemp - target < 2.0f) {
                    this.smoothedTemp = (float) (this.smoothedTemp - ((Math.random() / 2.0d) - 0.4d));
                } else {
                    this.smoothedTemp = (float) (this.smoothedTemp - ((Math.random() / 2.0d) + 0.1d));
                }
            } else if (target - this.smoothedTemp < 2.0f) {
                this.smoothedTemp = (float) (this.smoothedTemp + ((Math.random() / 2.0d) - 0.4d));
            } else {
                this.smoothedTemp = (float) ((( Math.random()) / 2.0d) + (( 0.1d) + this.smoothedTemp));
            }
        }
        // A battery temperature of 0 is replaced by 25; for example 25 with an offset of 12.4
        // gives 37.
        float baseTemp = batteryTemp == 0 ? 25 : batteryTemp;
        temp = (int) (baseTemp + this.smoothedTemp);
        long readTime = SystemClock.elapsedRealtime();
        long gap = readTime - this.lastReadTime;
        if (gap < 1500) {
            // 限制短时间内的温度跳变幅度
            if (temp < this.lastTemp - 2) {
                // Within 1.5 s a fall of more than 2 becomes last - 1 or last - 2, and a rise
                // becomes last + 1 or last + 2, e.g. 40 then 45 gives 41 or 42.
                temp = (this.lastTemp - this.rand.nextInt(2)) - 1;
            } else if (temp > this.lastTemp + 2) {
                temp = (this.lastTemp + this.rand.nextInt(2)) + 1;
            }
        } else if (gap < 5500) {
            if (temp < this.lastTemp - 5) {
                temp = (this.lastTemp - this.rand.nextInt(3)) - 3;
            } else if (temp > this.lastTemp + 5) {
                temp = (this.lastTemp + this.rand.nextInt(3)) + 3;
            }
        }
        // The limited value, not the raw estimate, becomes the reference for the next call, so a
        // large change is reached over several calls.
        this.lastTemp = temp;
        this.lastReadTime = readTime;
        return temp;
    }

    /**
     * For example, a sensor reading of 45 gives 45 * 8 / 10 = 36, a reading of 95 is capped at 90
     * and gives 72, and an estimate of 10 gives 8, which is raised to 10.
     */
    public int getTempScore(int batteryTemp, int cpuUsage) {
        int temp;
        if (this.available) {
            temp = readSensorTemp();
            // Readings of 1000 or more and readings of 0 or less, including the -1 returned when
            // no path works, fall back to the estimate.
            if (temp >= 1000 || temp <= 0) {
                temp = smoothTemp(batteryTemp, cpuUsage);
            }
        } else {
            temp = smoothTemp(batteryTemp, cpuUsage);
        }
        if (temp >= 90) {
            temp = 90;
        }
        temp = (temp * 8) / 10;
        // Scores below 10 become 10, including the 0 that smoothTemp returns for a negative usage.
        if (temp < 10) {
            return 10;
        }
        return temp;
    }
}
