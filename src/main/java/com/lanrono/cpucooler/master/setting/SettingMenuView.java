/*
 * Builds a dimmed overlay holding a panel of setting rows. Two switch rows mirror AppSettings
 * values: a click on the row flips its switch, the switch's toggle listener writes the setting,
 * and refreshSwitches reads both values back whenever the overlay becomes visible. Four arrow rows
 * hide the overlay and start an activity. Rows join the panel in call order, so the unit switch is
 * child 0, the notification switch child 1 and the lock screen row child 2.
 */
package com.lanrono.cpucooler.master.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.cpuguard.ui.CpuGuardFunActivity;
import com.lanrono.cpucooler.master.lockscreen.LockScreenSettingActivity;

/**
 * Settings menu shown over the screen below the title bar: the temperature unit and overheating
 * notification switches and the rows opening the lock screen settings, tips and the two tip texts.
 * A touch outside the panel closes it, as does opening one of its screens.
 */
public class SettingMenuView extends FrameLayout {

    /**
     * Checked means Fahrenheit: the switch state is the inverse of AppSettings.isCelsius.
     */
    private SettingItemHolder unitItem;

    private SettingItemHolder notificationItem;

    public SettingMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.home_menu_dim));
        // Drawn and touched above its siblings wherever a layout places it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTranslationZ(100);
        // Clicks that reach the frame itself, outside the rows, hide the whole overlay.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });

        LayoutInflater.from(context).inflate(R.layout.setting_menu, this);
        ViewGroup panel = (ViewGroup) findViewById(R.id.setting_menu_panel);

        // Switch rows pass true and a toggle listener; arrow rows pass false and none. The
        // listener stores Celsius as the opposite of the switch.
        unitItem = SettingItemHolder.create(panel, true, R.string.setting_unit_fahrenheit,
                new SettingItemHolder.OnToggleListener() {
                    @Override
                    public void onToggled(boolean configurable, boolean enabled) {
                        AppSettings.setCelsius(!enabled);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refers to the field, which is assigned by the time any click can arrive.
                        unitItem.setChecked(!unitItem.isChecked());
                    }
                });
        unitItem.setDesc(R.string.setting_unit_fahrenheit_desc);

        notificationItem = SettingItemHolder.create(panel, true, R.string.setting_overheat_notification,
                new SettingItemHolder.OnToggleListener() {
                    @Override
                    public void onToggled(boolean configurable, boolean enabled) {
                        AppSettings.setCpuGuardNotificationEnabled(enabled);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationItem.setChecked(!notificationItem.isChecked());
                    }
                });
        notificationItem.setDesc(R.string.setting_overheat_notification_desc);

        addScreenItem(panel, R.string.lock_screen_setting_title, LockScreenSettingActivity.class);
        addScreenItem(panel, R.string.deep_saver_tips, CpuGuardFunActivity.class);
        addScreenItem(panel, R.string.cpu_guard_tips_card_item_title, IntroductionActivity.class);
        addScreenItem(panel, R.string.cpu_guard_tips_danger_card_item_title, CpuDangerTipsActivity.class);

        // Runs last because it dereferences both holders created above.
        refreshSwitches();
    }

    private void addScreenItem(ViewGroup panel, int titleRes, final Class<?> screen) {
        SettingItemHolder.create(panel, false, titleRes, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is hidden before the screen starts, so coming back finds it closed.
                setVisibility(View.GONE);
                getContext().startActivity(new Intent(getContext(), screen));
            }
        });
    }

    /**
     * Showing the menu reloads the switches, which may have been changed from another screen.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only becoming VISIBLE reloads; hiding with GONE or INVISIBLE leaves the switches as they
        // are.
        if (visibility == View.VISIBLE)
            refreshSwitches();
    }

    private void refreshSwitches() {
        // Negated to keep the checked-means-Fahrenheit rule.
        unitItem.setChecked(!AppSettings.isCelsius());
        notificationItem.setChecked(AppSettings.isCpuGuardNotificationEnabled());
    }
}
