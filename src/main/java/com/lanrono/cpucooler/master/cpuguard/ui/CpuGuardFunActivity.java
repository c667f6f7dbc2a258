/*
 * Displays the CPU guard tips layout with its title bar made visible and titled, and wires the
 * bar's back icon to onBackPressed so tapping it behaves the same as the system back key.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.os.Bundle;
import android.view.View;

import com.lanrono.cpucooler.master.R;

public class CpuGuardFunActivity extends DXPowerPopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpu_guard_tips);
        MainTitle titleBar = (MainTitle) findViewById(R.id.main_title);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleText(R.string.deep_saver_tips);
        titleBar.setLeftButtonIcon(R.drawable.ic_title_back);
        titleBar.setLeftButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
