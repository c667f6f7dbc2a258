/*
 * Dialog-style activity that asks the user to turn on the lock screen; LockScreenTrigger opens it
 * on older Android versions while the device charges. On creation it registers for battery-state
 * changes, reports a show event to the app's stats and Firebase, and routes both buttons to
 * onClick. The enable button turns the lock screen on, opens LockScreenContainer, shows a toast
 * and reports a click. Either button then finishes the dialog, and unplugging the charger also
 * closes it.
 */
package com.lanrono.cpucooler.master.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.shockapi.lockscreen.LockScreenContainer;
import com.shockapi.lockscreen.LockScreenManager;
import com.lanrono.cpucooler.master.BatteryStateMonitor;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.utils.FontManager;
import com.lanrono.cpucooler.master.utils.ToastUtils;

public class LockScreenGuideActivity extends FragmentActivity implements View.OnClickListener, BatteryStateMonitor.BatteryStateListener {

    private ImageView closeButton;
    private Button enableButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen_dialog);

        // Registered before the views are set up. onDestroy removes it, so the activity stops
        // receiving battery updates once it is gone.
        BatteryStateMonitor.getInstance().addListener(this);

        closeButton = (ImageView) findViewById(R.id.lockscreen_dialog_cancel);
        enableButton = (Button) findViewById(R.id.lockscreen_enable_bn);

        StatsReportHelper.reportNumber("lsc", "lsds", 1);
        StatsReportHelper.reportActivity(4, "屏保引导dialog，上报4级活跃");
        // 对话框呈现时统计
        FirebaseAnalytics.getInstance(this).logEvent("scrsaver_dialog_show", null);

        closeButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);

        enableButton.setTypeface(FontManager.getInstance(this).getMediumFont());
    }

    @Override
    public void onClick(View v) {
        // Only the enable button changes state; the close button falls through to finish.
        if (v == enableButton) {
            LockScreenManager.getInstance(this).setEnabled(true);
            Intent intent = new Intent(this, LockScreenContainer.class);
            intent.putExtra("lock_screen_from", 1);
            startActivity(intent);
            ToastUtils.showToast(this, R.string.lock_screen_open_success);

            StatsReportHelper.reportNumber("lsc", "lsdbc", 1);
            FirebaseAnalytics.getInstance(this).logEvent("scrsaver_dialog_click", null);
        }
        // Runs for both buttons, so the close button simply dismisses the dialog.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the monitor would keep holding and calling the finished activity.
        BatteryStateMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onBatteryStateChanged(BatteryStateMonitor.BatteryState state) {
        // A null state or a plugged value of 0 counts as not charging and closes the dialog,
        // because the prompt is meant only for charging time.
        boolean charging = state != null && state.plugged != 0;
        if (!charging) {
            finish();
        }
    }
}
