package com.shock1.code.resultcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's result-card view; a tap on it goes to the card click listener.
 */
public class ResultCardView extends FrameLayout {

    public ResultCardView(Context context) {
        super(context);
    }

    public ResultCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardOnClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
