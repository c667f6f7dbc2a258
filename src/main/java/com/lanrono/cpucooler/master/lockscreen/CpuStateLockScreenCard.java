/*
 * Lock-screen card whose progress is the current CPU usage percent. The value is read from
 * CpuInfoUtils each time getProgress is called, not pushed by a listener. Clicking closes the lock
 * screen and relaunches MainActivity as a new, cleared task with the same extra the battery card
 * sends.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.shockapi.lockscreen.LockScreenHelper;
import com.shockapi.lockscreen.card.BaseCard;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.utils.CpuInfoUtils;

public class CpuStateLockScreenCard extends BaseCard {
	public CpuStateLockScreenCard(Context context) {
		super(context);
		// Sets the inherited context field directly; onClick and getTitle both read it.
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getStatsKey() {
		return "lsicc";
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
		// Computed on every call, so each redraw shows a fresh reading.
		return CpuInfoUtils.getUsagePercent();
	}

	@Override
	public String getTitle() {
		return context.getResources().getString(R.string.cpu_state_card_title);
	}

	@Override
	public Drawable getIcon() {
		return null;
	}
}
