/*
 * A TextView whose text follows an int state, set directly through setState or worked out by
 * refreshState from the lock screen switch and the battery state.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanrono.cpucooler.master.BatteryStateMonitor;
import com.lanrono.cpucooler.master.R;
import com.shockapi.lockscreen.LockScreenManager;

/**
 * The home screen's lock screen banner. State 1: lock screen on and charging; 2: lock screen off,
 * inviting the user to turn it on; 3: lock screen on and not charging.
 */
public class MainPageTipView extends TextView {

    private int state;

    public MainPageTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Any value other than 1 or 2 shows the lock screen on text; until setState first runs,
        // state is 0 and the text is whatever the layout gave.
        if (state == 1)
            setText(R.string.main_tip_charging);
        else if (state == 2)
            setText(R.string.main_tip_lock_screen_off);
        else
            setText(R.string.main_tip_lock_screen_on);
    }

    /**
     * Works the state out from the lock screen switch and the last known battery state.
     */
    public void refreshState() {
        // Lock screen off takes precedence over any battery state.
        if (!LockScreenManager.getInstance(getContext()).isEnabled()) {
            setState(2);
            return;
        }
        BatteryStateMonitor.BatteryState battery = BatteryStateMonitor.getInstance().getState();
        // An unknown battery state (null) counts as not charging, as do full and discharging, all
        // giving 3.
        setState(battery != null && battery.status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 3);
    }
}
