/*
 * Checks that remote config delivered for the CPU protect-list key changes two things: which
 * packages PackageUtils reports as blocked, and the limits that move CpuProcessor into cooling.
 * The push helper does not wait for a delivery. It reads DataPipe's static listener map by
 * reflection and calls the listener registered under the protect-list key directly, passing
 * whichever key the test names. Both tests therefore need that listener to exist before they run.
 */
package com.lanrono.cpucooler.master.cpuguard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.utils.PackageUtils;
import com.shockapi.library.notify.DataPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Remote config arriving through the DataPipe listener that StartupHelper registered at app start.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuProtectConfigTest {

    @Test
    public void protectListFromPipeIsExcludedFromScanEntries() throws Exception {
        assertFalse(PackageUtils.isBlockedPackage("com.example.hot"));

        // The listener is looked up under the protect-list key but called with "other_key", so
        // this checks that the listener itself ignores deliveries for other keys.
        push("other_key", "{\"cpl\":\"com.example.hot\"}");
        assertFalse("other keys are not the protect list", PackageUtils.isBlockedPackage("com.example.hot"));

        // The "cpl" value is a comma-separated package list: both named packages become blocked,
        // and a package left out stays unblocked.
        push(AppPrefs.CPU_PROTECT_LIST_KEY, "{\"cpl\":\"com.example.hot,com.example.warm\"}");
        // CpuGuard's scan entries leave out every package isBlockedPackage names.
        assertTrue(PackageUtils.isBlockedPackage("com.example.hot"));
        assertTrue(PackageUtils.isBlockedPackage("com.example.warm"));
        assertFalse(PackageUtils.isBlockedPackage("com.example.cold"));
    }

    @Test
    public void pushedThresholdsDriveTheStateMachineIntoCooling() throws Exception {
        CpuProcessor processor = CpuProcessor.getInstance();
        // Zero limits make every sample abnormal: 10 samples warm up, 10 more start cooling.
        push(AppPrefs.CPU_PROTECT_LIST_KEY, "{\"low_cpu_temp\":0,\"low_cpu_usage\":0,"
                + "\"hight_cpu_temp\":0,\"hight_cpu_usage\":0}");
        CpuDataCollection.getInstance().startWorkRightNow();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        // Each round sleeps 20 ms of real time so the sampling thread can produce data, then
        // advances the looper clock by 5 s. The loop stops as soon as cooling starts, or after 500
        // rounds (2500 s of looper time).
        for (int i = 0; i < 500 && processor.isNotCooling(); i++) {
            Thread.sleep(20);
            // The sampler runs every 5 s of the looper clock.
            main.idleFor(Duration.ofSeconds(5));
        }
        assertFalse("still not cooling", processor.isNotCooling());
    }

    /** Hands the value to the listener the app registered for the key (the stand-in never pushes). */
    @SuppressWarnings("unchecked")
    private static void push(String key, String json) throws Exception {
        // "listeners" is a private static field, which is why accessibility is forced and the
        // value is read with a null receiver.
        Field field = DataPipe.class.getDeclaredField("listeners");
        field.setAccessible(true);
        Map<String, DataPipe.Listener> listeners = (Map<String, DataPipe.Listener>) field.get(null);
        // The lookup always uses the protect-list key, whatever key is being pushed.
        DataPipe.Listener listener = listeners.get(AppPrefs.CPU_PROTECT_LIST_KEY);
        assertNotNull("nothing registered for the protect list", listener);
        listener.onDataChanged(key, json);
    }
}
