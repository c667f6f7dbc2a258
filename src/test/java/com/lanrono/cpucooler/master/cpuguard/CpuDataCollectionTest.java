/*
 * Runs the real CpuDataCollection sampler and checks what its listeners receive. It covers flag
 * checks, the usage and app data each flag brings, moving a listener between sampling styles, and
 * that removing and re-adding a listener leaves a single sampling chain. Samples arrive on another
 * thread, so each listener pushes into a blocking queue and the test polls with a timeout. It also
 * checks CpuTempSensor's score on fixed battery and CPU readings.
 */
package com.lanrono.cpucooler.master.cpuguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.AppData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.CpuData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.DataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sampling path CpuDataCollection → CpuMonitor (real /proc) → listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuDataCollectionTest {

    @Test
    public void listenersReceiveUsagePercentAndAppListFromRealSamples() throws Exception {
        CpuDataCollection collection = CpuDataCollection.getInstance();
        // Never receives data; it only serves the flag checks.
        DataListener ignored = data -> { };
        // A flag must name exactly one sampling style (4 or 8).
        assertFalse(collection.addCallback(ignored, 1 | 2));
        // 4 | 8 names both styles and is refused just like 1 | 2, which names none.
        assertFalse(collection.addCallback(ignored, 4 | 8));

        BlockingQueue<CpuData> usageOnly = new LinkedBlockingQueue<>();
        DataListener usageListener = usageOnly::add;
        assertTrue(collection.addCallback(usageListener, 4));
        collection.startWorkRightNow();
        // Runs whatever starting posted to the main looper before the test waits on the queue.
        ShadowLooper.idleMainLooper();

        // 15 s leaves room for a real /proc reading; null means nothing arrived at all.
        CpuData data = usageOnly.poll(15, TimeUnit.SECONDS);
        assertNotNull("no sample arrived", data);
        assertTrue("usage " + data.usage, data.usage >= 0 && data.usage <= 100);
        // Flag 2 asks for per-app data; without it appData stays null.
        assertNull("app data without flag 2", data.appData);
        // Moved to the 1 s style, the listener gets that style's samples.
        assertTrue(collection.addCallback(usageListener, 8));
        assertNotNull("no sample after the move", usageOnly.poll(15, TimeUnit.SECONDS));
        collection.removeCallback(usageListener);

        BlockingQueue<CpuData> withApps = new LinkedBlockingQueue<>();
        DataListener appListener = withApps::add;
        // 8 selects the 1 s style and 2 adds app data; 1 is also set, though nothing here checks
        // what it adds.
        assertTrue(collection.addCallback(appListener, 8 | 2 | 1));
        data = withApps.poll(15, TimeUnit.SECONDS);
        assertNotNull("no sample arrived", data);
        assertTrue("usage " + data.usage, data.usage >= 0 && data.usage <= 100);
        // The temperature score is scaled into 10..72.
        assertTrue("temperature " + data.temperature, data.temperature >= 10 && data.temperature <= 72);
        assertNotNull("app data with flag 2", data.appData);
        for (AppData app : data.appData) {
            assertNotNull(app.packageName);
            // Every listed app has some usage, so zero-usage apps are not in the list.
            assertTrue(app.cpuUsage > 0);
        }
        collection.removeCallback(appListener);

        // Added again before the old chain's next run: one sample a second, not two.
        assertTrue(collection.addCallback(appListener, 8 | 2 | 1));
        assertNotNull("no sample arrived", withApps.poll(15, TimeUnit.SECONDS));
        // The chain schedules its next run just after the sample is handed on, so the clock is
        // moved on again if it moved before that.
        CpuData next = null;
        // Up to five one-second clock steps, each followed by a 3 s wait for the sampling thread;
        // the first arrival ends the loop.
        for (int i = 0; i < 5 && next == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            next = withApps.poll(3, TimeUnit.SECONDS);
        }
        assertNotNull("no sample a second later", next);
        // A second chain would deliver another sample within that second, so a further 3 s wait
        // without moving the clock must bring nothing.
        assertNull("a second chain", withApps.poll(3, TimeUnit.SECONDS));
        collection.removeCallback(appListener);
    }

    @Test
    public void temperatureEstimateFollowsARiseWithinShortGaps() {
        // The first reading comes well after the clock's start, so it is not held to the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        CpuTempSensor sensor = new CpuTempSensor();
        // Battery 26 plus (49 - 30) / 1.8 gives 36, scored 36 * 0.8 = 28.
        assertEquals(28, sensor.getTempScore(26, 49));
        // At once 10 warmer: held to 37 or 38, scored 29 or 30.
        int score = sensor.getTempScore(36, 49);
        assertTrue("score " + score, score == 29 || score == 30);
    }
}
