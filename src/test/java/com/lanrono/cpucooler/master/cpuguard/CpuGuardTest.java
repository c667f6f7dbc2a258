/*
 * Checks the entries CpuGuard reports while the CPU is cooling, and the guard state around a
 * recent cool time. heatWith moves CpuProcessor's state machine from normal through warming into
 * cooling, passing one app sample on the way. scan then registers a callback and idles the main
 * looper 4 s for its one answer. assertEntries compares (package, percent, grade) triples as sets
 * and checks the largest-share-first order separately.
 */
package com.lanrono.cpucooler.master.cpuguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.AppData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.CpuData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.DataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CpuGuard's scan entries and states. Entries are built from the app samples that CpuProcessor's
 * state machine keeps while warming up, fed here as the collector would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuGuardTest {

    @Test
    public void coolingScanEntries() throws Exception {
        install("com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.example.e",
                "com.example.f", "com.example.tiny", "com.example.kept", "com.google.android.gms");
        // Delivers the protect list through the data pipe listener, which puts com.example.kept on
        // the blocked side.
        CpuProtectConfig.getInstance().pipeListener.onDataChanged(AppPrefs.CPU_PROTECT_LIST_KEY,
                "{\"cpl\":\"com.example.kept\"}");
        heatWith(app("com.example.a", 510), app("com.example.b", 160), app("com.example.c", 150),
                app("com.example.d", 80), app("com.example.e", 70), app("com.example.f", 25),
                app("com.example.tiny", 5),
                // Blocked (fixed list, protect list) and unknown packages count for nothing.
                app("com.google.android.gms", 5000), app("com.example.kept", 5000),
                app("com.example.gone", 5000));
        // 2 is CpuGuard's state while CpuProcessor is cooling.
        assertEquals(2, CpuGuard.getInstance().getState());

        // Shares of 1000, truncated and graded, not reduced while cooling; under 1% is dropped.
        List<CpuGuard.AppEntry> entries = scan(false);
        // The counted usage sums to 1000, with blocked and unknown packages left out. So a's 510
        // is 51%, f's 25 is 2.5% truncated to 2, and tiny's 5 is 0.5%, which is dropped. Grade
        // falls with share: 16 is grade 4 but 15 is grade 3.
        assertEntries(entries, "com.example.a", 51, 5, "com.example.b", 16, 4, "com.example.c", 15, 3,
                "com.example.d", 8, 3, "com.example.e", 7, 2, "com.example.f", 2, 1);
        for (CpuGuard.AppEntry entry : entries) {
            assertTrue(entry.checked);
        }

        // A callback added twice gets one result; a removed one gets none.
        final List<Boolean> results = new ArrayList<Boolean>();
        // The lambdas only record which callback answered: true for the one added twice, false for
        // the removed one.
        CpuGuard.GuardCallback twice = (isNormal, list) -> results.add(true);
        CpuGuard.GuardCallback removed = (isNormal, list) -> results.add(false);
        CpuGuard.getInstance().addListener(twice);
        CpuGuard.getInstance().addListener(twice);
        CpuGuard.getInstance().addListener(removed);
        CpuGuard.getInstance().removeListener(removed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A single true: the callback added twice is held once, and the removed one never answers.
        assertEquals(Arrays.asList(true), results);

        // Top apps below grade 4: the chain of shares less than 5 apart from the one before is
        // raised to grade 4 and 14 points; a gap of 5 ends it.
        coolOff();
        install("com.example.g", "com.example.h");
        heatWith(app("com.example.a", 150), app("com.example.b", 140), app("com.example.c", 140),
                app("com.example.d", 140), app("com.example.e", 140), app("com.example.f", 140),
                app("com.example.g", 90), app("com.example.h", 60));
        // Usage sums to 1000 again: a is 15%, b to f are 14% each, g is 9% and h is 6%. The chain
        // runs from a to f, since each share is 0 or 1 below the one before; g is 5 below f, so it
        // stops there. Raising by 14 gives 15 → 29 and 14 → 28, all at grade 4, while g and h keep
        // 9 and 6.
        assertEntries(scan(false), "com.example.a", 29, 4, "com.example.b", 28, 4, "com.example.c", 28, 4,
                "com.example.d", 28, 4, "com.example.e", 28, 4, "com.example.f", 28, 4,
                "com.example.g", 9, 3, "com.example.h", 6, 2);
    }

    @Test
    public void state4LastsFiveMinutesAfterCooling() {
        CpuGuard guard = CpuGuard.getInstance();
        long now = System.currentTimeMillis();
        // With no cool time stored, the state is 3.
        assertEquals(3, guard.getState());
        AppSettings.setLastCoolTime(now - 1000);
        assertEquals(4, guard.getState());
        // Just past 300000 ms (5 minutes) since cooling, so the state falls back to 3.
        AppSettings.setLastCoolTime(now - 300001);
        assertEquals(3, guard.getState());
        // A cool time ahead of the clock is outside the window.
        AppSettings.setLastCoolTime(now + 60000);
        assertEquals(3, guard.getState());
    }

    /**
     * Takes CpuProcessor's state machine off the real sampler and feeds it hot samples until it
     * cools; the apps are sampled once while it warms up.
     */
    public static void heatWith(AppData... apps) throws Exception {
        // Detached from the collector first, so real /proc samples do not mix with the fed ones.
        DataListener machine = machine();
        CpuDataCollection.getInstance().removeCallback(machine);
        List<AppData> sample = new ArrayList<AppData>();
        for (AppData app : apps) {
            sample.add(app);
        }
        // 10 normal samples fill the normal window and 7 hot ones enter warming. The next 10 hot
        // samples go through warming into cooling, and the first of them carries the apps.
        feed(machine, 10, false, null);
        feed(machine, 7, true, null);
        feed(machine, 1, true, sample);
        feed(machine, 9, true, null);
        assertFalse("not cooling", CpuProcessor.getInstance().isNotCooling());
    }

    /** Cooling ends after 24 samples of which at most 30% are hot; the kept apps are dropped. */
    private static void coolOff() throws Exception {
        // 24 normal samples fill the cooling window with none hot, which is under 30%.
        feed(machine(), 24, false, null);
        assertTrue(CpuProcessor.getInstance().isNotCooling());
    }

    public static AppData app(String packageName, long usage) {
        AppData app = new AppData();
        app.packageName = packageName;
        app.cpuUsage = usage;
        return app;
    }

    public static void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // The label is the part after the last dot, for example "tiny" for com.example.tiny.
            info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static DataListener machine() throws Exception {
        // Reads the private stateMachine field of the singleton; a rename of that field breaks
        // these helpers.
        Field field = CpuProcessor.class.getDeclaredField("stateMachine");
        field.setAccessible(true);
        return (DataListener) field.get(CpuProcessor.getInstance());
    }

    private static void feed(DataListener machine, int count, boolean hot, List<AppData> apps) {
        for (int i = 0; i < count; i++) {
            // A hot sample has 99 and 100 as its first two values, a normal one 0 and 0; apps go
            // only on the first sample of a batch.
            machine.onCpuDataReceived(new CpuData(hot ? 99 : 0, hot ? 100 : 0, i == 0 ? apps : null));
        }
        // Idling runs whatever the samples posted to the main looper, so the machine has settled
        // when feed returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A scan through CpuGuard; while cooling it answers after 4 s with the kept samples. */
    private static List<CpuGuard.AppEntry> scan(final boolean normal) {
        final List<List<CpuGuard.AppEntry>> results = new ArrayList<List<CpuGuard.AppEntry>>();
        CpuGuard.getInstance().addListener(new CpuGuard.GuardCallback() {
            @Override
            public void onResult(boolean isNormal, List<CpuGuard.AppEntry> entries) {
                // Fails if the answer's normal flag differs from what the caller expects.
                assertEquals(normal, isNormal);
                results.add(entries);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** Expects the entries, largest share first, as (package, percent, grade) triples. */
    private static void assertEntries(List<CpuGuard.AppEntry> entries, Object... expected) {
        Set<String> actual = new HashSet<String>();
        int previous = Integer.MAX_VALUE;
        for (CpuGuard.AppEntry entry : entries) {
            // previous starts at Integer.MAX_VALUE, so the first entry always passes.
            assertTrue("sorted by share", entry.percent <= previous);
            previous = entry.percent;
            actual.add(entry.app.packageName + " " + entry.percent + " " + entry.grade);
        }
        Set<String> wanted = new HashSet<String>();
        for (int i = 0; i < expected.length; i += 3) {
            wanted.add(expected[i] + " " + expected[i + 1] + " " + expected[i + 2]);
        }
        assertEquals(wanted, actual);
        // The size check catches duplicate entries, which the set compare would merge into one.
        assertEquals(wanted.size(), entries.size());
    }
}
