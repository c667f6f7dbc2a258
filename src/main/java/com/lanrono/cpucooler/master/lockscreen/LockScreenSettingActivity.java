/*
 * Settings screen with a single switch bound to LockScreenManager's enabled flag. When opened from
 * the guide notification (extra "efk" equal to "flsn"), it first enables the lock screen, cancels
 * that notification, shows a toast and reports the click. The checkbox is then set from isEnabled,
 * so it appears checked. The title bar's back button opens MainActivity in a new cleared task
 * rather than returning to the previous screen, and each resume logs a settings-view event to
 * Firebase.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.shockapi.lockscreen.LockScreenManager;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.cpuguard.ui.DXPowerPopupActivity;
import com.lanrono.cpucooler.master.cpuguard.ui.MainTitle;
import com.lanrono.cpucooler.master.utils.FontManager;
import com.lanrono.cpucooler.master.utils.ToastUtils;

public class LockScreenSettingActivity extends DXPowerPopupActivity implements CompoundButton.OnCheckedChangeListener {
	private CheckBox switchCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lock_screen_setting_layout);

		Intent intent = getIntent();
		if (intent != null) {
			String reportKey = intent.getStringExtra("efk");
			// LockScreenNotifier sets this extra; launches without it skip straight to building
			// the views.
			if (reportKey != null && "flsn".equals(reportKey)) {
				LockScreenManager.getInstance(this).setEnabled(true);

				// 立刻消除掉引导通知
				NotificationManager manager = (NotificationManager) CoolerMasterApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
				// The tag and id must match those LockScreenNotifier.show posts with, or the
				// notification stays.
				manager.cancel("LockScreenNotification", 2);

				ToastUtils.showToast(this, R.string.lock_screen_open_success);

				// reportKey equals "flsn" here, so the extra value doubles as the stats key.
				StatsReportHelper.reportNumber("lsc", reportKey, 1);
				StatsReportHelper.reportActivity(3, "屏保引导通知点击3级活跃");
				
				FirebaseAnalytics.getInstance(this).logEvent("scrsaver_notify_click", null);
			}
		}

		MainTitle mainTitle = (MainTitle) findViewById(R.id.main_title);
		switchCheckBox = (CheckBox) findViewById(R.id.btn_switch);
		TextView titleText = (TextView) findViewById(R.id.lock_screen_setting_title_tv);

		titleText.setTypeface(FontManager.getInstance(this).getMediumFont());

		mainTitle.setLeftButtonIcon(R.drawable.ic_title_back);
		mainTitle.setLeftButtonOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LockScreenSettingActivity.this, MainActivity.class);
				// CLEAR_TASK makes MainActivity the only activity in its task, so pressing back
				// there does not return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});

		// The listener is attached before setChecked. When the stored state is enabled,
		// onCheckedChanged fires once and calls setEnabled with the value just read.
		switchCheckBox.setOnCheckedChangeListener(this);
		switchCheckBox.setChecked(LockScreenManager.getInstance(this).isEnabled());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Logger.debug("LockScreenSettingActivity", "Checkbox state update: %b", isChecked);
		// Each toggle is written straight through; there is no separate save step.
		LockScreenManager.getInstance(this).setEnabled(isChecked);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FirebaseAnalytics.getInstance(this).logEvent("scrsaver_setting", null);
	}

}
