/*
 * Feeds controlled samples straight into CpuProcessor's private state machine and checks its
 * transitions. It also checks the overheating notification posted on entering cooling: what it
 * shows, what it opens, and when it is removed after cooling ends. setUp detaches the machine from
 * the real collector and moves the install time 25 h back, so only fed samples count.
 */
package com.lanrono.cpucooler.master.cpuguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.CpuData;
import com.lanrono.cpucooler.master.cpuguard.CpuDataCollection.DataListener;
import com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The background guard: samples drive CpuProcessor's state machine (normal, warming, cooling),
 * and entering cooling posts the overheating notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuProcessorTest {

    private Application app;
    private CpuProcessor processor;
    /** The state machine CpuProcessor registered with CpuDataCollection. */
    private DataListener machine;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        processor = CpuProcessor.getInstance();
        Field field = CpuProcessor.class.getDeclaredField("stateMachine");
        field.setAccessible(true);
        machine = (DataListener) field.get(processor);
        // Real /proc samples would mix with the controlled ones: only this test feeds the machine.
        CpuDataCollection.getInstance().removeCallback(machine);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Past the new-user period.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 25 * 3600 * 1000L;
    }

    /** Feeds samples (true = high temperature and usage) as the collector would, then runs them. */
    private void feed(int count, boolean hot) {
        for (int i = 0; i < count; i++) {
            // Fed samples carry no app data.
            machine.onCpuDataReceived(new CpuData(hot ? 99 : 0, hot ? 100 : 0, null));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The machine's state: 1 normal, 2 warming, 3 cooling. */
    private int state() throws Exception {
        // getDeclaredMethod finds getState only if it is declared on the machine's own runtime
        // class, not inherited.
        Method getState = machine.getClass().getDeclaredMethod("getState");
        getState.setAccessible(true);
        return (Integer) getState.invoke(machine);
    }

    @Test
    public void sustainedHeatPostsNotificationThatOpensScanAndIsCancelledAfterCooling() throws Exception {
        // Eleven hot samples get past the normal window's 7 of 10, so the machine is warming but
        // not yet cooling.
        feed(11, true);
        assertEquals(2, state());
        // Ten more hot samples finish warming and enter cooling, which posts the notification.
        feed(10, true);
        assertEquals(3, state());

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // Inflates the notification's RemoteViews into a throwaway parent so the shown texts can
        // be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        String num = ((TextView) view.findViewById(R.id.cpu_notification_temp_num)).getText().toString();
        assertTrue(num, Integer.parseInt(num) >= 40);
        assertEquals("°C", ((TextView) view.findViewById(R.id.cpu_notification_temp_unit)).getText().toString());
        // The description is a time of day, two digits each for hours, minutes and seconds.
        assertTrue(((TextView) view.findViewById(R.id.cpu_notification_content_des)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.cpu_guard_dialog_right_btn),
                ((TextView) view.findViewById(R.id.cpu_notification_btn)).getText().toString());

        // Sending the content intent and reading the next started activity checks where a tap
        // would lead.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CpuGuardActivity.class.getName(), started.getComponent().getClassName());

        // 24 normal samples leave no hot one in the cooling window, so the state returns to
        // normal.
        feed(24, false);
        assertEquals(1, state());
        // The notification is still shown 4 minutes after cooling ends and is gone after 5, so it
        // is cancelled somewhere in that minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(1, notifications.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, notifications.size());
    }

    @Test
    public void windowsAndThresholds() throws Exception {
        // Normal: the last 10 samples, 6 hot stay normal, 7 hot enter warming.
        feed(10, false);
        feed(6, true);
        assertEquals(1, state());
        feed(1, true);
        assertEquals(2, state());
        // Warming ends early once 7 of 10 can no longer be reached: after the 4th normal sample.
        feed(3, false);
        assertEquals(2, state());
        feed(1, false);
        assertEquals(1, state());
        // A fresh warming window: 3 normal samples still allow 7 hot of 10, which enters cooling.
        feed(11, true);
        assertEquals(2, state());
        feed(3, false);
        feed(7, true);
        assertEquals(3, state());
        // Cooling: the last 24 samples, 8 hot stay, 7 hot leave.
        feed(8, true);
        // Together with the 8 hot above, this makes 24 samples with 8 hot, or 33%. The 25th sample
        // pushes the first hot one out, leaving 7 of 24 (29%), and cooling ends.
        feed(16, false);
        assertEquals(3, state());
        // That 25th normal sample is the one that ends cooling.
        feed(1, false);
        assertEquals(1, state());
    }
}
