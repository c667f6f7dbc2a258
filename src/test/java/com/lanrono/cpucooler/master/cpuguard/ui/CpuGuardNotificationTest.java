/*
 * Checks the gates in CpuGuardNotification.showNotification: time since install, the user's
 * switch, a daily limit of 0, the minimum interval between showings and the count per 24 h window.
 * It also checks that the delete intent clears the notified flag. setUp makes the app look
 * installed 25 h ago, so each test starts past the new-user period. Time is never advanced: the
 * interval and window are simulated by writing the stored timestamps in AppPrefs directly. The
 * notification is read back from ShadowNotificationManager under id 1.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The overheating notification's gates and its delete intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuGuardNotificationTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private CpuGuardNotification notification;
    private ShadowNotificationManager notifications;
    private PackageInfo packageInfo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notification = CpuGuardNotification.getInstance();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // 25 h is just past the default 24 h new-user period.
        packageInfo.firstInstallTime = System.currentTimeMillis() - 25 * HOUR;
    }

    @Test
    public void gates() {
        long now = System.currentTimeMillis();
        // The new-user period (24 h by default) and the user's switch.
        packageInfo.firstInstallTime = now - 23 * HOUR;
        assertFalse(notification.showNotification());
        packageInfo.firstInstallTime = now - 25 * HOUR;
        AppSettings.setCpuGuardNotificationEnabled(false);
        assertFalse(notification.showNotification());
        AppSettings.setCpuGuardNotificationEnabled(true);
        // A daily limit of 0 turns the notification off.
        AppPrefs.getPrefs().edit().putInt(AppPrefs.KEY_NOTIFICATION_LIMIT_COUNT, 0).apply();
        assertFalse(notification.showNotification());
        // Removing the key, rather than writing a value, restores the default limit.
        AppPrefs.getPrefs().edit().remove(AppPrefs.KEY_NOTIFICATION_LIMIT_COUNT).apply();

        // With Fahrenheit chosen, the unit text in the notification's RemoteViews reads °F.
        // Applying the RemoteViews inflates a real view tree so that text can be read.
        AppSettings.setCelsius(false);
        assertTrue(notification.showNotification());
        assertTrue(notification.isNotified());
        Notification shown = notifications.getNotification(1);
        TextView unit = (TextView) shown.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.cpu_notification_temp_unit);
        assertEquals("°F", unit.getText().toString());
        assertEquals(1, AppPrefs.getNotificationShowedCount());
        // Within the 4 h interval: blocked.
        assertFalse(notification.showNotification());
        // Past the interval, up to 3 a 24 h window.
        AppPrefs.setLastNotificationTime(now - 5 * HOUR);
        // A last showing 5 h ago is past the 4 h interval. This showing and the next one bring the
        // count to 3, so the fourth attempt is refused by the count even though the interval has
        // passed.
        assertTrue(notification.showNotification());
        AppPrefs.setLastNotificationTime(now - 5 * HOUR);
        assertTrue(notification.showNotification());
        assertEquals(3, AppPrefs.getNotificationShowedCount());
        AppPrefs.setLastNotificationTime(now - 5 * HOUR);
        assertFalse(notification.showNotification());
        // A new window starts once 24 h have passed since the first.
        AppPrefs.setNotificationCountStartTime(now - 25 * HOUR);
        // With the window started 25 h ago, the count restarts at 1 and the window start moves to
        // the current time.
        assertTrue(notification.showNotification());
        assertEquals(1, AppPrefs.getNotificationShowedCount());
        assertTrue(AppPrefs.getNotificationCountStartTime() >= now);
    }

    @Test
    public void swipingAwayClearsNotified() throws Exception {
        // Sending the delete intent broadcasts to the app, and idling the looper delivers it,
        // after which isNotified is false.
        assertTrue(notification.showNotification());
        notifications.getNotification(1).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notification.isNotified());
    }
}
