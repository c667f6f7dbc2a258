/*
 * Builds one row of a settings list inside a given parent and forwards the row's events to
 * listeners the caller supplies. create() inflates the row, puts it in switch mode or arrow mode,
 * sets the title and stores the two listeners. The holder itself is registered as the row's
 * listener and passes each event on. Switch mode reports checkbox changes and row clicks; arrow
 * mode reports only row clicks.
 */
package com.lanrono.cpucooler.master.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;

public class SettingItemHolder implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private int position = -1;
    private OnToggleListener toggleListener;
    private View.OnClickListener clickListener;
    private ViewGroup itemView;
    private TextView titleView;
    private TextView descView;
    private CheckBox switchView;
    private ImageView arrowView;
    /**
     * Set to true by showSwitch() and to false by showArrow(); it is passed to OnToggleListener as
     * the first argument and decides whether setChecked() does anything.
     */
    private boolean switchEnabled;
    private Context context;

    public SettingItemHolder(ViewGroup itemParent) {
        context = itemParent.getContext();
        // Passing the parent as root attaches the inflated row and returns the parent, not the
        // row, so the next line takes the newest child to get the row itself.
        LayoutInflater.from(context).inflate(R.layout.setting_settings_item, itemParent);
        itemView = (ViewGroup) itemParent.getChildAt(itemParent.getChildCount() - 1);
        titleView = (TextView) itemView.findViewById(R.id.title);
        descView = (TextView) itemView.findViewById(R.id.desc);
        switchView = (CheckBox) itemView.findViewById(R.id.btn_switch);
        arrowView = (ImageView) itemView.findViewById(R.id.btn_arrow);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (toggleListener != null) {
            // The first argument is switchEnabled; a later showArrow() sets it to false, while the
            // checkbox listener stays registered.
            toggleListener.onToggled(switchEnabled, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // Passes on the view that was clicked, which is the row, not the holder.
            clickListener.onClick(v);
        }
    }

    public void showSwitch() {
        switchEnabled = true;
        switchView.setVisibility(View.VISIBLE);
        arrowView.setVisibility(View.GONE);
        switchView.setOnCheckedChangeListener(this);
        // Row clicks are only forwarded; tapping the row does not flip the checkbox.
        itemView.setOnClickListener(this);
    }

    public void showArrow() {
        switchEnabled = false;
        switchView.setVisibility(View.GONE);
        arrowView.setVisibility(View.VISIBLE);
        itemView.setOnClickListener(this);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setDesc(int resId) {
        descView.setText(resId);
        // Also switches the row to the taller two-line height; layout params are non-null here
        // because the row is already in its parent.
        descView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = context.getResources()
                .getDimensionPixelSize(R.dimen.setting_settings_item_height_2);
        itemView.setLayoutParams(layoutParams);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        if (switchEnabled) {
            // CompoundButton calls its change listener when the state actually changes, so after
            // showSwitch() a call here also reaches the toggle listener.
            switchView.setChecked(checked);
        }
    }

    public static SettingItemHolder create(ViewGroup parentView, boolean hasSwitch, int titleRes,
            OnToggleListener toggleListener, View.OnClickListener clickListener) {
        SettingItemHolder holder = new SettingItemHolder(parentView);
        if (hasSwitch) {
            holder.showSwitch();
        } else {
            holder.showArrow();
        }
        // A zero resource id keeps the title the layout already shows.
        if (titleRes != 0) {
            holder.setTitle(titleRes);
        }
        // The listeners are stored only after the mode is set, and the null checks in the
        // callbacks drop any event that arrives before this point.
        holder.toggleListener = toggleListener;
        holder.clickListener = clickListener;
        return holder;
    }

    public interface OnToggleListener {
        void onToggled(boolean configurable, boolean enabled);
    }
}
