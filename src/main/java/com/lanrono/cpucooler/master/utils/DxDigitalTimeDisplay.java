/*
 * Shows an hours and minutes value as two large numbers with labels, in a compound view built from
 * a child layout. The constructor reads four optional size and padding attributes and inflates the
 * child layout. onFinishInflate then finds the four text views, applies any non-zero attributes
 * and the light font, and makes the whole control one clickable, focusable unit. setTime() stores
 * the values and rewrites the text, and each click goes to clickListener with this view as its
 * argument; methods that touch the text views need onFinishInflate() to have run first.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;

public class DxDigitalTimeDisplay extends LinearLayout implements View.OnClickListener {
    /**
     * Public and read on every click; the view passed to it is always this control.
     */
    public View.OnClickListener clickListener = null;
    private TextView hoursText;
    private TextView minutesText;
    private TextView hoursLabel;
    private TextView minutesLabel;
    private int hours;
    private int minutes;
    private Typeface typeface;
    private boolean passThrough;
    private float hoursTextSize;
    private float labelTextSize;
    private int textPadding;
    private float labelPadding;

    public DxDigitalTimeDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index 0 to 3. A value of 0 means unset and keeps the child
        // layout's own sizes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                com.lanrono.cpucooler.master.ViewAttrs.Styleable.DxDigitalTimeDisplay);
        hoursTextSize = typedArray.getDimension(0, 0);
        labelTextSize = typedArray.getDimension(1, 0);
        textPadding = typedArray.getDimensionPixelSize(2, 0);
        labelPadding = typedArray.getDimensionPixelSize(3, 0);
        typedArray.recycle();
        init();
    }

    private void init() {
        typeface = FontManager.getInstance(getContext()).getLightFont();
        // Inflating into this adds the child layout's views here, so they already exist when
        // onFinishInflate() looks them up.
        inflate(getContext(), R.layout.digital_time_display, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        hoursText = (TextView) findViewById(R.id.digital_time_text_hours);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hoursText.setLayerType(View.LAYER_TYPE_SOFTWARE, hoursText.getPaint());
        }
        minutesText = (TextView) findViewById(R.id.digital_time_text_minutes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            minutesText.setLayerType(View.LAYER_TYPE_SOFTWARE, minutesText.getPaint());
        }

        hoursLabel = (TextView) findViewById(R.id.digital_time_text_hours_lable);
        minutesLabel = (TextView) findViewById(R.id.digital_time_text_minutes_lable);

        // getDimension already returned pixels, hence COMPLEX_UNIT_PX.
        if (hoursTextSize != 0) {
            hoursText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hoursTextSize);
            minutesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hoursTextSize);
        }
        if (labelTextSize != 0) {
            hoursLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
            minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        }
        if (textPadding != 0) {
            // The cast needs the text view to sit directly in a LinearLayout. Its margins are
            // copied into left, top and bottom padding, and textPadding becomes the right padding,
            // for the minutes text as well.
            LayoutParams layoutParams = (LayoutParams) hoursText.getLayoutParams();
            hoursText.setPadding(layoutParams.leftMargin, layoutParams.topMargin, textPadding,
                    layoutParams.bottomMargin);
            minutesText.setPadding(layoutParams.leftMargin, layoutParams.topMargin, textPadding,
                    layoutParams.bottomMargin);
        }
        if (labelPadding != 0) {
            LayoutParams layoutParams = (LayoutParams) hoursLabel.getLayoutParams();
            // Only the hours label gets this padding; labelPadding was read as a whole pixel
            // count, so the cast back to int loses nothing.
            hoursLabel.setPadding(layoutParams.leftMargin, layoutParams.topMargin,
                    (int) labelPadding, layoutParams.bottomMargin);
        }
        // May be null outside an English locale, because FontManager returns fonts only for
        // English.
        hoursText.setTypeface(typeface);
        minutesText.setTypeface(typeface);
        setOnClickListener(this);
        setClickable(true);
        setFocusable(true);
        // Children cannot take focus, so the control takes focus and clicks as one piece.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    private void updateTime() {
        // Negative values show as 0. The digits 1 to 9 get a leading zero, so 5 shows "05", 12
        // shows "12" and 0 shows "0".
        int hoursToShow = hours > 0 ? hours : 0;
        int minutesToShow = minutes > 0 ? minutes : 0;
        String hourStr = hoursToShow < 10 && hoursToShow != 0
                ? "0" + String.valueOf(hoursToShow)
                : String.valueOf(hoursToShow);
        String minuteStr = minutesToShow < 10 && minutesToShow != 0
                ? "0" + String.valueOf(minutesToShow)
                : String.valueOf(minutesToShow);
        hoursText.setText(hourStr);
        minutesText.setText(minuteStr);
    }

    public void setTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
        updateTime();
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (passThrough) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Rewrites the current values on press and on release; the event still goes to the
                // superclass, which runs the click handling.
                updateTime();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                updateTime();
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Gives both numbers and both labels the same colour.
     */
    public void setTextColor(int color) {
        hoursText.setTextColor(color);
        hoursLabel.setTextColor(color);
        minutesText.setTextColor(color);
        minutesLabel.setTextColor(color);
    }
}
