/*
 * Covers the lock screen feature: the settings checkbox that switches LockScreenManager on and
 * off, the guide notification posted on battery broadcasts and gated by remote config applied
 * through LockScreenPrefs, the guide dialog that enables the lock screen and opens
 * LockScreenContainer, and LockScreenConfig.parse defaults. Battery state is fed in as sticky
 * ACTION_BATTERY_CHANGED broadcasts followed by a looper idle, so receivers have run before
 * anything is checked. guideShown cancels all notifications after each reading, so each check sees
 * only a newly posted guide. Show counts and last-shown times persist across config changes within
 * a test.
 */
package com.lanrono.cpucooler.master.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.shockapi.lockscreen.LockScreenContainer;
import com.shockapi.lockscreen.LockScreenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen: its settings switch, the guide notification and dialog while charging, and the
 * lock screen's cards.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Installed 9 h ago: past the default 8 h new-user period.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 9 * HOUR;
    }

    /** The system's battery broadcast (sticky, as the system sends it). */
    private void battery(int level, int plugged) {
        // The level is out of a scale of 100; a plugged value of 0 means not charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Idling delivers the broadcast to registered receivers before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification guide() {
        // The guide is posted under the tag "LockScreenNotification" with id 2.
        return notifications.getNotification("LockScreenNotification", 2);
    }

    /** Whether a battery reading shows the guide notification (which is then cleared). */
    private boolean guideShown(int level, int plugged) {
        // Cancelling clears only the posted notifications, not the stored show count or time, so
        // later calls still see earlier showings.
        battery(level, plugged);
        boolean shown = guide() != null;
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        return shown;
    }

    /**
     * Walks the view tree depth-first and collects every TextView's text in child order. Views
     * that are neither TextViews nor groups add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void settingsSwitchTurnsLockScreenOnAndOff() {
        LockScreenSettingActivity settings = Robolectric.buildActivity(LockScreenSettingActivity.class).setup().get();
        CheckBox switchBox = (CheckBox) settings.findViewById(R.id.btn_switch);
        // The switch starts off on a fresh install.
        assertFalse(switchBox.isChecked());
        switchBox.performClick();
        assertTrue(LockScreenManager.getInstance(app).isEnabled());
        switchBox.performClick();
        assertFalse(LockScreenManager.getInstance(app).isEnabled());
    }

    @Test
    public void chargingShowsGuideNotificationWhoseTapTurnsLockScreenOn() throws Exception {
        // Only "switch" is given, so the other fields take their defaults (8 h new-user period, 36
        // h gap, 3 showings); the 9 h install age passes the 8 h period.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":true}");
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        Notification notification = guide();
        assertNotNull(notification);
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.lock_screen_setting_content),
                ((TextView) content.findViewById(R.id.message)).getText().toString());

        // Tapping the notification opens the settings page. Opening it with that intent turns the
        // lock screen on, checks the box and removes the guide.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenSettingActivity.class.getName(), started.getComponent().getClassName());
        LockScreenSettingActivity settings = Robolectric.buildActivity(LockScreenSettingActivity.class, started)
                .setup().get();
        assertTrue(LockScreenManager.getInstance(app).isEnabled());
        assertTrue(((CheckBox) settings.findViewById(R.id.btn_switch)).isChecked());
        assertNull(guide());
    }

    @Test
    public void guideGates() {
        // An interval of 0 removes the gap. The guide is refused when unplugged and when USB
        // charging at 90%, but shown at 89%, so the level must be below 90.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":true,\"show_interval\":0,\"show_times\":2}");
        assertFalse(guideShown(50, 0));
        assertFalse(guideShown(90, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(guideShown(89, BatteryManager.BATTERY_PLUGGED_USB));
        // Shown just now: within a 1 h gap.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":true,\"show_interval\":1,\"show_times\":2}");
        // The 89% showing has just happened, so a 1 h gap blocks this one.
        assertFalse(guideShown(50, BatteryManager.BATTERY_PLUGGED_AC));
        // Installed 9 h ago: within a 10 h new-user period.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":true,\"show_interval\":0,\"show_times\":2,\"protect_time\":10}");
        // A 10 h new-user period is longer than the 9 h since install.
        assertFalse(guideShown(50, BatteryManager.BATTERY_PLUGGED_AC));
        // With the switch off, nothing is shown.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":false,\"show_interval\":0,\"show_times\":2}");
        assertFalse(guideShown(50, BatteryManager.BATTERY_PLUGGED_AC));
        // The second showing reaches the count.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":true,\"show_interval\":0,\"show_times\":2}");
        // The 89% showing was the first, so this is the second and reaches show_times 2; the next
        // reading is refused.
        assertTrue(guideShown(50, BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(guideShown(50, BatteryManager.BATTERY_PLUGGED_AC));
        // Never to a user who has had the lock screen on.
        LockScreenPrefs.applyRemoteConfig("{\"switch\":true,\"show_interval\":0,\"show_times\":5}");
        // Turning the lock screen on once, even if turned off again, stops the guide for good,
        // even with five showings allowed.
        LockScreenManager.getInstance(app).setEnabled(true);
        LockScreenManager.getInstance(app).setEnabled(false);
        assertFalse(guideShown(50, BatteryManager.BATTERY_PLUGGED_AC));
    }

    @Test
    public void guideDialogOpensLockScreenWhoseCardOpensHome() {
        // The battery is set at 95%, which the lock screen's battery card shows later.
        battery(95, BatteryManager.BATTERY_PLUGGED_AC);
        // The enable button finishes the dialog, turns the lock screen on and starts
        // LockScreenContainer.
        LockScreenGuideActivity dialog = Robolectric.buildActivity(LockScreenGuideActivity.class).setup().get();
        dialog.findViewById(R.id.lockscreen_enable_bn).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(LockScreenManager.getInstance(app).isEnabled());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenContainer.class.getName(), started.getComponent().getClassName());

        LockScreenContainer screen = Robolectric.buildActivity(LockScreenContainer.class, started).setup().get();
        List<String> shown = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), shown);
        // Six texts in fixed order: CPU card title, a percentage, battery title, the 95% from the
        // broadcast, a description, and a temperature in °C.
        assertEquals(6, shown.size());
        assertEquals(app.getString(R.string.cpu_state_card_title), shown.get(0));
        assertTrue(shown.get(1), shown.get(1).matches("\\d+%"));
        assertEquals(app.getString(R.string.info_area_battery_title), shown.get(2));
        assertEquals("95%", shown.get(3));
        assertEquals(app.getString(R.string.lock_screen_circle_des3), shown.get(4));
        assertTrue(shown.get(5), shown.get(5).matches("\\d+°C"));

        // The content's first child is taken as the scroll container. Clicking the third child of
        // its first child finishes the lock screen and starts MainActivity.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) scroll.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void configParse() {
        // A null or empty string gives no config at all, not a default one.
        assertNull(LockScreenConfig.parse(null));
        assertNull(LockScreenConfig.parse(""));
        // Hour fields are turned into milliseconds: a show_interval of 2 becomes 2 × 3,600,000 =
        // 7,200,000 ms, and show_times is taken as a plain count.
        LockScreenConfig config = LockScreenConfig.parse(
                "{\"switch\":true,\"protect_time\":1000,\"show_interval\":2,\"show_times\":5}");
        assertTrue(config.recommendSwitch);
        assertEquals(1000 * HOUR, config.recommendNewProTime);
        assertEquals(2 * HOUR, config.recommendGapTime);
        assertEquals(5, config.recommendShowTimes);
        // An empty object gives the defaults: switch off, 8 h, 36 h and 3 showings.
        config = LockScreenConfig.parse("{}");
        assertFalse(config.recommendSwitch);
        assertEquals(8 * HOUR, config.recommendNewProTime);
        assertEquals(36 * HOUR, config.recommendGapTime);
        assertEquals(3, config.recommendShowTimes);
        // Unreadable JSON, or an hour value that is no number, gives the default (switch off).
        assertFalse(LockScreenConfig.parse("no json").recommendSwitch);
        assertFalse(LockScreenConfig.parse("{\"switch\":true,\"protect_time\":\"x\"}").recommendSwitch);
    }
}
