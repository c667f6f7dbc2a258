/*
 * A RelativeLayout subclass with no added behaviour; its one constructor, used when inflating from
 * a layout, hands the attributes straight to RelativeLayout.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A clickable RelativeLayout used as a button area; its look comes from the layout.
 */
public class CommonRippleRelativeLayout extends RelativeLayout {

    public CommonRippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
