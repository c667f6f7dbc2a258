package com.shockad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's native ad card view. The ad loader stand-in never hands one out.
 */
public class BaseCardView extends FrameLayout {
    public BaseCardView(Context context) {
        super(context);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCardType() {
        return 0;
    }

    public String getSourceType() {
        return "none";
    }

    /** A tap on the card reaches the listener. */
    public void setDXClickListener(final DXClickListener listener) {
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                listener.onDXClick();
            }
        });
    }

    /** Records that the card was shown; nothing is reported here. */
    public void c() {
    }
}
