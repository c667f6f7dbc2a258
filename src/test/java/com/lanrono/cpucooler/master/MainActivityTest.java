/*
 * Drives MainActivity under Robolectric with the main looper advanced by hand, so every timed
 * refresh happens at a known point. setUp detaches CpuProcessor's state machine from
 * CpuDataCollection and sets the battery to discharging. The tests then feed the machine samples
 * themselves, wait past the next curve poll, and read the texts, gauges and tip banner state.
 */
package com.lanrono.cpucooler.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.CpuData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.DataListener;
import com.lanrono.cpucooler.master.cpuguard.CpuProcessor;
import com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardActivity;
import com.lanrono.cpucooler.master.cpuguard.ui.MainPageTipView;
import com.lanrono.cpucooler.master.cpuguard.ui.NumProgressView;
import com.lanrono.cpucooler.master.lockscreen.LockScreenSettingActivity;
import com.shockapi.lockscreen.LockScreenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The home screen: values shown and their states, its navigation and settings menu, and the lock
 * screen tip banner.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CoolerMasterApp app;

    /** CpuProcessor's state machine; only the test feeds it, so the machine's load can't move it. */
    private DataListener machine;

    @Before
    public void setUp() throws Exception {
        app = (CoolerMasterApp) RuntimeEnvironment.getApplication();
        // The field is private, so it is read by reflection; removing it as a callback keeps real
        // samples from the collector out of the guard's states.
        Field field = CpuProcessor.class.getDeclaredField("stateMachine");
        field.setAccessible(true);
        machine = (DataListener) field.get(CpuProcessor.getInstance());
        CpuDataCollection.getInstance().removeCallback(machine);
        // Gives a known, non-charging start for the tip banner tests.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    private void battery(int status) {
        // Only level and status are set; the other battery extras are left out of the intent.
        BatteryStateMonitor.getInstance().updateState(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs whatever falls due, the way
        // real waiting would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTemperatureStatusAndGauges() throws Exception {
        MainActivity activity = launch();
        // Only the format is checked: digits, a point and one digit, such as 41.5.
        assertTrue(text(activity, R.id.cpu_temp_value).matches("\\d+\\.\\d"));
        assertEquals("°C", text(activity, R.id.cpu_temp_unit_value));
        assertEquals(app.getString(R.string.cpu_main_normal_des), text(activity, R.id.cpu_status_des));
        assertEquals(app.getString(R.string.main_page_detect_overheating_btn), text(activity, R.id.btn_detect_overheating));

        // The CPU gauge animates to the usage at once; the RAM gauge follows when it ends.
        NumProgressView cpu = (NumProgressView) activity.findViewById(R.id.cpu_usage_npv);
        NumProgressView ram = (NumProgressView) activity.findViewById(R.id.ram_usage_npv);
        // After 100 ms only the CPU animation has moved; by 1100 ms the RAM gauge has started and
        // stays within 0 to 100.
        idle(100);
        assertTrue(cpu.getProgress() > 0);
        assertEquals(0, ram.getProgress());
        idle(1000);
        assertTrue(ram.getProgress() > 0 && ram.getProgress() <= 100);

        // Sustained heat turns the guard to cooling (guard state 2): the next curve poll shows it.
        for (int i = 0; i < 27; i++)
            machine.onCpuDataReceived(new CpuData(i < 10 ? 0 : 99, i < 10 ? 0 : 100, null));
        // 2100 ms is waited so that at least one curve poll runs after the state change.
        idle(2100);
        assertEquals(app.getString(R.string.cpu_main_unnormal_des), text(activity, R.id.cpu_status_des));
        assertEquals(app.getString(R.string.cpu_guard_dialog_right_btn), text(activity, R.id.btn_detect_overheating));

        // A cool-down up to 45 s ago shows "protected", even while cooling; later, within the guard's
        // 5 min protected state, the normal text.
        AppSettings.setLastCoolTime(System.currentTimeMillis() - 40000);
        idle(2100);
        assertEquals(app.getString(R.string.cpu_main_protect_des), text(activity, R.id.cpu_status_des));
        AppSettings.setLastCoolTime(System.currentTimeMillis() - 50000);
        idle(2100);
        assertEquals(app.getString(R.string.cpu_main_normal_des), text(activity, R.id.cpu_status_des));
    }

    @Test
    public void menuUnitSwitchDetectAndBackToExit() {
        MainActivity activity = launch();
        View menu = activity.findViewById(R.id.setting_menu);
        // The title bar's right button opens the menu, and back closes it instead of leaving the
        // screen.
        activity.findViewById(R.id.title_right_btn).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());

        // The unit row: the next curve poll shows the temperature in °F, then back in °C.
        activity.findViewById(R.id.title_right_btn).performClick();
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.setting_menu_panel);
        // Child 0 is the unit switch row, since SettingMenuView adds it first; clicking the row
        // flips the switch.
        View unitRow = panel.getChildAt(0);
        unitRow.performClick();
        idle(2100);
        assertEquals("°F", text(activity, R.id.cpu_temp_unit_value));
        // The same reading is shown in each unit, so any temperature from about 27 °C to below 50
        // °C passes both checks; 40 °C, for example, shows as 104 °F.
        assertTrue(Double.parseDouble(text(activity, R.id.cpu_temp_value)) > 80);
        unitRow.performClick();
        idle(2100);
        assertEquals("°C", text(activity, R.id.cpu_temp_unit_value));
        assertTrue(Double.parseDouble(text(activity, R.id.cpu_temp_value)) < 50);
        // An arrow row closes the menu and opens its screen.
        panel.getChildAt(2).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        // The lock screen settings row is child 2, after the two switch rows.
        assertEquals(LockScreenSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the menu closed, the detect button opens CpuGuardActivity.
        activity.findViewById(R.id.btn_detect_overheating).performClick();
        assertEquals(CpuGuardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The first back press with nothing open only shows the exit toast; the second finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.tap_again_to_exit), toast.getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tipBannerFollowsLockScreenAndBattery() {
        // Set before launch so the banner's first state is worked out with the lock screen off.
        LockScreenManager.getInstance(app).setEnabled(false);
        MainActivity activity = launch();
        MainPageTipView tip = (MainPageTipView) activity.findViewById(R.id.main_page_tip);
        // State 2 means the lock screen is off, whatever the battery; its click opens the lock
        // screen settings.
        assertEquals(2, tip.getState());
        assertEquals(app.getString(R.string.main_tip_lock_screen_off), tip.getText().toString());
        tip.performClick();
        assertEquals(LockScreenSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the lock screen on, charging gives state 1 and unplugging state 3; a click does nothing.
        LockScreenManager.getInstance(app).setEnabled(true);
        // The banner follows BatteryStateMonitor updates without a relaunch or a looper idle.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(1, tip.getState());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(3, tip.getState());
        tip.performClick();
        // The click in state 3 started no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A new home screen works the state out again: lock screen on and charging.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        MainActivity again = launch();
        assertEquals(1, ((MainPageTipView) again.findViewById(R.id.main_page_tip)).getState());
    }
}
