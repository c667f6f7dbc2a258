/*
 * Lock-screen card that shows the latest CPU temperature as its value text, with progress fixed at
 * 100. getValueText reads CpuGuard's latest temperature, truncates it to an int, formats it with
 * TemperatureUtils, and drops any fraction from the formatted number. Clicking closes the lock
 * screen and opens MainActivity in a new cleared task.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.shockapi.lockscreen.LockScreenHelper;
import com.shockapi.lockscreen.card.BaseCard;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;
import com.lanrono.cpucooler.master.utils.TemperatureUtils;

public class TemperatureLockScreenCard extends BaseCard {
	public TemperatureLockScreenCard(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getStatsKey() {
		return "lsict";
	}

	@Override
	public void onClick() {
		LockScreenHelper.closeLockScreen(context);

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("mfk", "fls");
		context.startActivity(intent);
	}

	@Override
	public int getProgress() {
		// Fixed at 100, so the card's progress never reflects the temperature; only the value text
		// does.
		return 100;
	}

	@Override
	public String getValueText() {
		int temp = (int) CpuGuard.getInstance().getLatestTemp();
		// formatTemperature returns a number string at index 0 and a suffix at index 1, which are
		// joined below.
		String[] str = TemperatureUtils.formatTemperature(context, temp * 10);
		// A formatted "36.5" parses to 36.5 and casts to 36, so the card shows "36" plus the
		// suffix. A non-numeric str[0] would throw NumberFormatException.
		int des = (int) Float.valueOf(str[0]).floatValue();

		return des + str[1];
	}

	@Override
	public String getTitle() {
		return context.getResources().getString(R.string.lock_screen_circle_des3);
	}

	@Override
	public Drawable getIcon() {
		return null;
	}
}
