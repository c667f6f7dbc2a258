/*
 * Checks, in one Robolectric run, what application start leaves behind: the started service, the
 * repeating alarm, the deferred app link count, the battery receiver feeding BatteryStateMonitor
 * and the cards handed to the lock screen library. Each check reads Robolectric shadows or
 * singletons, apart from the one broadcast sent and the lock screen activity built.
 */
package com.lanrono.cpucooler.master;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shockapi.lockscreen.LockScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What CoolerMasterApp.onCreate sets up for the process. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpTheProcess() {
        // Robolectric has already run the application's onCreate before the test body, so
        // everything checked here comes from start-up.
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(DuSaveLiteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
        // The hours are integer-divided: an alarm 12 h ahead, seen a few milliseconds later,
        // divides to 11, so both 11 and 12 are accepted.
        long hoursAhead = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 3600000L;
        assertTrue("alarm " + hoursAhead + " h ahead", hoursAhead >= 11 && hoursAhead <= 12);
        // The alarm's PendingIntent must target AliveBroadcastReceiver with the alarm_receiver
        // action, the same pair ReceiversTest fires again.
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("alarm_receiver", alarmIntent.getAction());
        assertEquals(AliveBroadcastReceiver.class.getName(), alarmIntent.getComponent().getClassName());

        // No deferred app link ever arrives: the three tries are counted.
        assertEquals(3, AppSettings.getFacebookFetchCount());

        // The battery receiver registered at start seeds BatteryStateMonitor.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 415)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The broadcast is delivered on the main looper, so it must be idled before the monitor is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57, BatteryStateMonitor.getInstance().getState().percent);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, BatteryStateMonitor.getInstance().getState().status);

        // The lock screen library was handed the app's three cards.
        View screen = Robolectric.buildActivity(LockScreenContainer.class).setup().get()
                .getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(screen, texts);
        // Titles are joined and split on commas only to loop over them; each must equal the text
        // of some TextView in the lock screen's view tree.
        String titles = app.getString(R.string.cpu_state_card_title) + ","
                + app.getString(R.string.info_area_battery_title) + ","
                + app.getString(R.string.lock_screen_circle_des3);
        for (String title : titles.split(",")) {
            assertTrue(title + " in " + texts, texts.contains(title));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A depth-first walk that collects every TextView's text, visible or not; other leaf views
        // are skipped.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
