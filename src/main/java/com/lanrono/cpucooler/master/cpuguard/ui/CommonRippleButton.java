/*
 * A plain Button subclass with no added behaviour; its one constructor passes the context and
 * layout attributes straight to Button.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button; its look comes from the layout.
 */
public class CommonRippleButton extends Button {

    public CommonRippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
