/*
 * Inflates the title bar layout into itself and keeps references to its two image buttons and its
 * title text. Setting an icon also makes that button visible, and setTitleText and
 * setTitleTextNoLeft set the title while showing or hiding the left button. A background given in
 * the layout attributes is kept; only a missing one gets the default title colour.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.utils.FontManager;

/**
 * The screens' title bar: an optional left (back) button, the title and an optional right button.
 * A button shows once its icon is set.
 */
public class MainTitle extends RelativeLayout {

    private ImageView leftButton;

    private ImageView rightButton;

    private TextView titleView;

    public MainTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root makes the layout's views children here, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.main_title, this);
        // Checked after the superclass has applied the attributes, so only a view with no
        // background gets the default colour.
        if (getBackground() == null)
            setBackgroundColor(getResources().getColor(R.color.home_title_bg));
        leftButton = (ImageView) findViewById(R.id.title_left_btn);
        rightButton = (ImageView) findViewById(R.id.title_right_btn);
        titleView = (TextView) findViewById(R.id.title_text);
        // The medium font is applied once here and stays for every title set later.
        titleView.setTypeface(FontManager.getInstance(context).getMediumFont());
    }

    public void setLeftButtonIcon(int resId) {
        leftButton.setImageResource(resId);
        leftButton.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonOnclickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    /**
     * A disabled left button ignores clicks and shows the icon's disabled state.
     */
    public void setLeftButtonEnable(boolean enabled) {
        leftButton.setEnabled(enabled);
    }

    public void setRightButtonIcon(int resId) {
        rightButton.setImageResource(resId);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setRightButtonOnclickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    /**
     * Title next to the left button.
     */
    public void setTitleText(int resId) {
        titleView.setText(resId);
        // Makes the left button visible whatever its icon, undoing an earlier setTitleTextNoLeft.
        leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * Title alone at the left edge, without the left button.
     */
    public void setTitleTextNoLeft(int resId) {
        titleView.setText(resId);
        // A later setLeftButtonIcon or setTitleText shows the button again.
        leftButton.setVisibility(View.GONE);
    }
}
