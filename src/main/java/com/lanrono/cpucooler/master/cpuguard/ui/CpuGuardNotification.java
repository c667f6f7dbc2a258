/*
 * Posts the overheating alert as a custom status-bar view showing the current CPU temperature and
 * a button that opens CpuGuardActivity. showNotification must first pass gates kept in
 * preferences: the feature switch, a new-user grace period, a minimum gap since the last alert and
 * a daily count cap. Only then does it build and post the notification and record statistics. A
 * notified flag, which can also be set from outside, makes cancelNotification report a dismissal
 * only for an alert believed to be showing.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;
import com.lanrono.cpucooler.master.cpuguard.CpuProtectConfig;
import com.lanrono.cpucooler.master.utils.TemperatureUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuGuardNotification {

	/**
	 * Created lazily on the first getInstance call; the constructor also fills in the static
	 * application and notification manager references.
	 */
	private static CpuGuardNotification sCpuGuardNotification;
	private static NotificationManager sNotificationManager;
	static final int NOTIFICATION_ID = 1;
	private static CoolerMasterApp sApplication;

	private boolean notified;

	public static CpuGuardNotification getInstance() {

		if (sCpuGuardNotification == null) {
			sCpuGuardNotification = new CpuGuardNotification();

		}

		return sCpuGuardNotification;
	}

	private CpuGuardNotification() {
		sApplication = CoolerMasterApp.instance;
		sNotificationManager = (NotificationManager) sApplication.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public boolean showNotification() {;

		if (!AppSettings.isCpuGuardNotificationEnabled()) {
			return false;
		}
		CpuProtectConfig.getInstance();

		long currentTime = System.currentTimeMillis();
		// Hours are converted to milliseconds with a long literal so large values cannot overflow
		// an int; for example, 24 hours gives 86,400,000 ms. The method returns false while the
		// install time is still inside that window.
		if (currentTime - AppSettings.getInstallTime() <= AppPrefs.getNewUserIntervalHours() * 60L * 60 * 1000) {
			Logger.log("CpuGuardNotification", "new user intervalTime return");
			return false;
		}

		// The same conversion is used for the minimum gap; the last notification time is written
		// only at the end of a successful post, so blocked attempts do not restart the gap.
		if (currentTime - AppPrefs.getLastNotificationTime() <= AppPrefs.getNotificationIntervalHours() * 60L * 60 * 1000) {
			Logger.log("CpuGuardNotification", "intervalTime return");
			return false;
		}

		int showedNotifyCount = AppPrefs.getNotificationShowedCount();
		int notifyLimit = AppPrefs.getNotificationLimitCount();

		Logger.log("CpuGuardNotification", "showed count == %d limit count = %d", showedNotifyCount, notifyLimit);
		if (notifyLimit <= 0) {
			return false;
		}

		// The count runs within a 24-hour window. With a limit of 3 and a window started 10 hours
		// ago, a fourth call returns false. Once 25 hours have passed, the count restarts at 1 and
		// a new window begins now. The count is saved before the notification is built.
		if (currentTime - AppPrefs.getNotificationCountStartTime() <= 24 * 60 * 60 * 1000) {
			if (showedNotifyCount >= notifyLimit) {
				Logger.log("CpuGuardNotification", "count limit return");
				return false;
			}
			showedNotifyCount += 1;
			AppPrefs.setNotificationShowedCount(showedNotifyCount);
		} else {
			showedNotifyCount = 1;
			AppPrefs.setNotificationShowedCount(showedNotifyCount);
			AppPrefs.setNotificationCountStartTime(currentTime);
		}
		Spanned notificationTitle = Html.fromHtml(sApplication.getString(R.string.cpu_guard_notifi_title));

		// The content line is just the current wall-clock time as hours, minutes and seconds.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		String dateString = formatter.format(new Date(System.currentTimeMillis()));
		Spanned notificationContent = Html.fromHtml(dateString);

		String btnTitle = sApplication.getString(R.string.cpu_guard_dialog_right_btn);

		RemoteViews notificationView = new RemoteViews(sApplication.getPackageName(),
				R.layout.cpu_guard_notification);
		PendingIntent contentIntent = createContentIntent(sApplication);
		notificationView.setOnClickPendingIntent(R.id.cpu_notification_btn, contentIntent);

		Notification notification = new Notification();
		notificationView.setTextViewText(R.id.cpu_notification_title_des, notificationTitle);
		notificationView.setTextViewText(R.id.cpu_notification_content_des, notificationContent);
		notificationView.setTextViewText(R.id.cpu_notification_btn, btnTitle);

		CpuGuard cpuGuard = CpuGuard.getInstance();
		int temperatureValue = cpuGuard.getTempLevel(false);
		// strings[0] fills the number view and strings[1] the unit view; the number is parsed as a
		// float and truncated, so "41.7" would show as 41.
		String[] strings = TemperatureUtils.formatTemperature(sApplication, temperatureValue);
		notificationView.setTextViewText(R.id.cpu_notification_temp_num,
				String.valueOf(Float.valueOf(strings[0]).intValue()));
		notificationView.setTextViewText(R.id.cpu_notification_temp_unit, strings[1]);

		notification.tickerText = notificationTitle;
		notification.contentView = notificationView;
		notification.contentIntent = contentIntent;
		notification.icon = R.drawable.cpu_notification_small;
		// Auto-cancel removes the alert when its body is tapped; clearing it sends the delete
		// broadcast to NotificationDeleteReceiver with the notification id.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent deleteIntent = new Intent(sApplication, NotificationDeleteReceiver.class);
		deleteIntent.putExtra("notification_name", NOTIFICATION_ID);

		notification.deleteIntent = PendingIntent.getBroadcast(sApplication, NOTIFICATION_ID, deleteIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		sNotificationManager.notify(NOTIFICATION_ID, notification);
		notified = true;
		StatsReportHelper.reportNumber("cgc", "cgnsv", 1);
		PowerManager powerManager = (PowerManager) sApplication.getSystemService(Context.POWER_SERVICE);
		String screenState = powerManager.isScreenOn() ? "cpaon" : "cpaoff";
		StatsReportHelper.reportKeyValue("cpc", screenState);
		StatsReportHelper.reportActivity(5, "cpu guard 通知栏展示，上报5级活跃");

		FirebaseAnalytics.getInstance(sApplication)
				.logEvent("notification_heat_show", null);
		AppPrefs.setLastNotificationTime(System.currentTimeMillis());
		return true;
	}

	/**
	 * Cancels the alert every time, but reports the dismissal only once per alert that set the
	 * flag.
	 */
	public void cancelNotification() {
		sNotificationManager.cancel(NOTIFICATION_ID);
		if (notified) {
			notified = false;
			JSONObject json = new JSONObject();
			try {
				json.put("cgncb", "cgncbs");
				StatsReportHelper.reportJson("cgnck", json);
			} catch (JSONException e) {
				// ignore
			}

		}
	}

	private static PendingIntent createContentIntent(Context context) {
		Intent cpuGuardIntent = new Intent(context, CpuGuardActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
		// reuses an existing CpuGuardActivity by clearing the activities above it; the intent
		// carries a From extra of 1.
		cpuGuardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		cpuGuardIntent.putExtra("From", 1);
		return PendingIntent.getActivity(context, 0, cpuGuardIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public boolean isNotified() {
		return notified;
	}
}
