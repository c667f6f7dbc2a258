/*
 * Posts the notification that invites the user to enable the lock screen; LockScreenTrigger uses
 * it on newer Android versions. show builds one PendingIntent to LockScreenSettingActivity,
 * carrying the extra "efk" = "flsn", and uses it both for the whole notification and for the
 * custom layout's confirm button. The notification is posted under tag "LockScreenNotification"
 * with id 2. LockScreenSettingActivity cancels that same tag and id when it is opened through this
 * intent, so the two must stay in sync.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;

public class LockScreenNotifier {
	public static void show(Context context) {
		PendingIntent pendingIntent = buildContentIntent(context);
		RemoteViews contentView = buildRemoteViews(context);

		// 确认按钮与整条通知使用同一个跳转
		contentView.setOnClickPendingIntent(R.id.confirm, pendingIntent);
		// setDefaults(0) turns off the default sound, vibration and lights. setAutoCancel removes
		// the notification once it is tapped.
		Notification notification = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.lock_screen_noti_samll)
				.setTicker(Html.fromHtml(context.getString(R.string.lock_screen_setting_content)))
				.setDefaults(0)
				.setContentIntent(pendingIntent)
				.setContent(contentView).build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same tag and id replaces the earlier notification instead of
		// adding a second one.
		manager.notify("LockScreenNotification", 2, notification);

		StatsReportHelper.reportNumber("lsc", "lsns", 1);
		StatsReportHelper.reportActivity(5, "屏保引导通知展示5级活跃");
		
		FirebaseAnalytics.getInstance(context).logEvent("scrsaver_notify_show", null);
	}

	private static PendingIntent buildContentIntent(Context context) {
		Intent intent = new Intent(context, LockScreenSettingActivity.class);
		// CLEAR_TOP brings an existing LockScreenSettingActivity forward and clears the activities
		// above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("efk", "flsn");
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and refreshes its extras
		// on each call.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static RemoteViews buildRemoteViews(Context context) {
		// Text is set from HTML markup so the custom layout and the ticker show the same formatted
		// string.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.screensaver_notification);
		views.setTextViewText(R.id.message, Html.fromHtml(context.getString(R.string.lock_screen_setting_content)));

		return views;
	}
}
