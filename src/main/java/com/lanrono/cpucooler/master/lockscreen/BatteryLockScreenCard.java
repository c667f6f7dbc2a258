/*
 * Lock-screen card that shows the battery percentage as its progress, fed by callbacks from the
 * shared BatteryMonitor. Listening follows the card's lifetime: onAttach registers the card and
 * onDetach unregisters it. Each onBatteryChanged stores the latest info and calls refresh.
 * Clicking closes the lock screen and opens MainActivity in a fresh task.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.shockapi.lockscreen.LockScreenHelper;
import com.shockapi.lockscreen.card.BaseCard;
import com.shockapi.lockscreen.monitor.BatteryMonitor;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;

public class BatteryLockScreenCard extends BaseCard implements BatteryMonitor.BatteryListener {
	/**
	 * Latest snapshot from the monitor. It stays null until the first callback arrives, so
	 * getProgress reports 0 until then.
	 */
	private BatteryMonitor.BatteryInfo batteryInfo;

	public BatteryLockScreenCard(Context context) {
		super(context);
	}

	@Override
	public void onAttach(BaseCard.CardHost host) {
		super.onAttach(host);
		// Registration is paired with the removal in onDetach; without that removal the monitor
		// would keep calling a detached card.
		BatteryMonitor.getInstance(context).addListener(this);
	}

	@Override
	public void onDetach(BaseCard.CardHost host) {
		super.onDetach(host);
		BatteryMonitor.getInstance(context).removeListener(this);
	}

	@Override
	public void onClick() {
		LockScreenHelper.closeLockScreen(context);

		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK lets startActivity work when context is not an Activity. CLEAR_TASK drops the
		// existing task, so MainActivity opens as its only activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("mfk", "fls");
		context.startActivity(intent);
	}

	@Override
	public int getProgress() {
		return batteryInfo != null ? batteryInfo.percent : 0;
	}

	@Override
	public void onBatteryChanged(BatteryMonitor.BatteryInfo info) {
		batteryInfo = info;
		// The field is set before refresh so that the refreshed card reads the new percent.
		refresh();
	}

	@Override
	public String getTitle() {
		return context.getResources().getString(R.string.info_area_battery_title);
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getStatsKey() {
		return "lsicb";
	}
}
