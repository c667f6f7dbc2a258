/*
 * Runs the scan page end to end, opening it the way home does: startScanFromHome clicks home's
 * detect button and builds CpuGuardActivity from the intent it started. waitFor alternates short
 * real sleeps with one-second looper advances, so both the background sampler and the UI keep
 * moving. The tests cover a scan that finds nothing (finish status 34), a real busy process shown
 * and then closed (status 35, then 33 on a repeat scan), and the confirmation asked before
 * unchecking a hot app. assertFinishPage takes the next started intent and checks its target and
 * status.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.CpuGuardTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The scan page as opened from home: the scan over real /proc samples, the app list and its
 * dialogs, cooling down, and the finish page it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuGuardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Process busyApp;
    /**
     * Holds the intent home started, so the busy-app test can open a second scan with exactly the
     * same intent.
     */
    private Intent fromHome;

    @After
    public void stopBusyApp() {
        if (busyApp != null) {
            // TERM, which timeout passes on to the loop.
            busyApp.destroy();
        }
    }

    @Test
    public void scanWithoutAppsOpensPerfectFinishPage() throws Exception {
        // The scan ends on its own, so the wait is on the activity finishing rather than on a
        // view.
        final CpuGuardActivity scan = startScanFromHome();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scan.isFinishing();
            }
        });
        // With nothing found, the scan goes to the finish page with status 34.
        assertFinishPage(scan, 34);
    }

    @Test
    public void busyAppIsListedAndCoolingDownClosesIt() throws Exception {
        // This machine runs nothing under an app uid: start a busy process as one (the build runs
        // as root), its uid owned by an installed package. It ends itself after 2 minutes at most.
        CpuGuardTest.install("com.example.heater");
        // Gives the installed package uid 10123, the same uid the busy process runs under, so a
        // process found under that uid maps back to this package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.heater")
                .applicationInfo.uid = 10123;
        // setpriv switches to uid and gid 10123 and drops supplementary groups before running the
        // shell loop, which keeps one CPU busy until timeout ends it at 120 s.
        busyApp = new ProcessBuilder("setpriv", "--reuid=10123", "--regid=10123", "--clear-groups", "--",
                "timeout", "120", "sh", "-c", "while :; do :; done").start();

        final CpuGuardActivity scan = startScanFromHome();
        final View coolDown = scan.findViewById(R.id.btn_cool_down);
        // The cool-down button showing marks the end of the scan.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return coolDown.getVisibility() == View.VISIBLE;
            }
        });
        // Two more seconds of looper time let pending UI updates run before the texts are read.
        idle(2);
        // Below 40 °C the page shows the normal description and the clean-apps label; the hot-app
        // test checks the other side, at 40 or more.
        assertEquals(app.getString(R.string.cpu_guard_temp_normal_des), text(scan, R.id.cpu_temp_des));
        assertEquals(app.getString(R.string.cpu_guard_btn_clean_apps), text(scan, R.id.btn_cool_down));
        assertTrue(text(scan, R.id.cpu_temp), Double.parseDouble(text(scan, R.id.cpu_temp)) < 40);
        assertEquals("°C", text(scan, R.id.cpu_temp_unit));

        // The only app has all of the usage; a normal result shrinks it to 15%: grade 3.
        ListView list = (ListView) scan.findViewById(R.id.cpu_list);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("heater", ((TextView) row.findViewById(R.id.cpu_name)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.percent_title)).getText().toString());

        // Tapping the row's ripple layout opens a CleanDialog whose summary gives the app's 15%
        // share.
        row.findViewById(R.id.rippleLayout_list_item).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail instanceof CleanDialog && detail.isShowing());
        assertEquals("Uses 15% of the CPU",
                ((TextView) detail.findViewById(R.id.cpu_app_summary)).getText().toString());
        detail.findViewById(R.id.ic_close).performClick();
        assertFalse(detail.isShowing());

        // A grade 3 app is unchecked without asking; with nothing checked the button is off.
        row.findViewById(R.id.cpu_checkbox).performClick();
        // The latest dialog is still the detail dialog, so unchecking a grade 3 app opened no
        // confirmation.
        assertSame(detail, ShadowDialog.getLatestDialog());
        assertFalse(coolDown.isEnabled());
        // The row is fetched again from the list, and re-checking the box turns the cool-down
        // button back on.
        list.getChildAt(0).findViewById(R.id.cpu_checkbox).performClick();
        assertTrue(coolDown.isEnabled());

        // Cooling down with the one app checked ends in status 35 with a closed count of 1.
        coolDown.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scan.isFinishing();
            }
        });
        Intent finish = assertFinishPage(scan, 35);
        assertEquals(1, finish.getIntExtra("cpu_guard_kill_apps_cnt", -1));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Polls up to 50 times at 20 ms, about 1 s of real time, because the app is closed
        // asynchronously. ShadowActivityManager records the package passed to
        // killBackgroundProcesses.
        for (int i = 0; i < 50 && shadowOf(am).getBackgroundPackage() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("com.example.heater", shadowOf(am).getBackgroundPackage());

        // Within 5 minutes of cooling down, a new scan goes straight to the finish page.
        CpuGuardActivity again = Robolectric.buildActivity(CpuGuardActivity.class, fromHome).setup().get();
        // A repeat scan within the cool-down window skips scanning and reports status 33.
        assertFinishPage(again, 33);
    }

    @Test
    public void uncheckingHotAppAsksFirstUnlessToldNotTo() throws Exception {
        CpuGuardTest.install("com.example.heater");
        // With the package made hot, the page shows the abnormal description, the dialog's
        // right-button label as its action, a temperature of 40 or more, and grade 5.
        CpuGuardTest.heatWith(CpuGuardTest.app("com.example.heater", 1000));

        final CpuGuardActivity scan = startScanFromHome();
        final View coolDown = scan.findViewById(R.id.btn_cool_down);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return coolDown.getVisibility() == View.VISIBLE;
            }
        });
        idle(2);
        assertEquals(app.getString(R.string.cpu_guard_temp_abnormal_des), text(scan, R.id.cpu_temp_des));
        assertEquals(app.getString(R.string.cpu_guard_dialog_right_btn), text(scan, R.id.btn_cool_down));
        assertTrue(text(scan, R.id.cpu_temp), Double.parseDouble(text(scan, R.id.cpu_temp)) >= 40);
        ListView list = (ListView) scan.findViewById(R.id.cpu_list);
        TextView grade = (TextView) list.getChildAt(0).findViewById(R.id.percent_title);
        assertEquals("5", grade.getText().toString());

        // Cancel keeps the app checked.
        uncheck(list);
        // Unchecking a grade 5 app opens an UnselectDialog first and leaves the box checked until
        // the user answers.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof UnselectDialog && confirm.isShowing());
        assertTrue(checkBox(list).isChecked());
        // Cancel only closes the dialog; the app stays checked and the button stays on.
        confirm.findViewById(R.id.cpu_unselect_dialog_cancel_btn).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(checkBox(list).isChecked());
        assertTrue(coolDown.isEnabled());

        // Confirm with "don't ask again": unchecked, and later unchecks don't ask.
        uncheck(list);
        confirm = ShadowDialog.getLatestDialog();
        // Ticking "don't ask again" before confirming both unchecks the app and saves the choice
        // in AppSettings. idle(1) lets the dismissal and uncheck run on the looper.
        confirm.findViewById(R.id.cpu_guard_unselect_check).performClick();
        confirm.findViewById(R.id.cpu_unselect_dialog_confirm_btn).performClick();
        idle(1);
        assertFalse(confirm.isShowing());
        assertFalse(checkBox(list).isChecked());
        assertFalse(coolDown.isEnabled());
        assertTrue(AppSettings.isUnselectConfirmDisabled());
        // Checking needs no confirmation, and the next uncheck asks nothing, since the latest
        // dialog is still the earlier one.
        uncheck(list);
        assertTrue(checkBox(list).isChecked());
        uncheck(list);
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertFalse(checkBox(list).isChecked());
    }

    /**
     * Builds MainActivity, clicks its detect button, keeps the started intent in fromHome and
     * builds the scan page from it.
     */
    private CpuGuardActivity startScanFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_detect_overheating).performClick();
        fromHome = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CpuGuardActivity.class, fromHome).setup().get();
    }

    /**
     * The intent is removed from the shadow's queue, so each call sees only starts made after the
     * previous call. It is returned for further extra checks.
     */
    private static Intent assertFinishPage(CpuGuardActivity scan, int status) {
        Intent finish = shadowOf(scan).getNextStartedActivity();
        assertNotNull("no finish page", finish);
        assertEquals(CPUGuardFinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(status, finish.getIntExtra("cpu_guard_temp_status", -1));
        assertTrue(scan.isFinishing());
        return finish;
    }

    /**
     * Toggles the first row's box rather than only unchecking it, then advances the looper 1 s so
     * any dialog or state change is applied.
     */
    private static void uncheck(ListView list) {
        checkBox(list).performClick();
        idle(1);
    }

    /**
     * Always the first visible row; every test here lists at most one app.
     */
    private static CheckBox checkBox(ListView list) {
        return (CheckBox) list.getChildAt(0).findViewById(R.id.cpu_checkbox);
    }

    private static String text(CpuGuardActivity scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    /** Runs the looper a second at a time, letting the sampling thread keep up, until done. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 60 rounds of 100 ms real sleep plus 1 s of looper time (about 6 s real, 60 s
        // looper) before the final assertion fails with "timed out".
        for (int i = 0; i < 60 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Advances the main looper clock by whole seconds.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
