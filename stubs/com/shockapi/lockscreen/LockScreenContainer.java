package com.shockapi.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.shockapi.lockscreen.card.BaseCard;
import com.shockapi.lockscreen.card.LockScreenCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's lock-screen activity, built in code: one row per available card handed
 * to {@link LockScreenManager} (title, value text, progress bar); a tap on a row calls the card's
 * onClick. Cards are attached while the screen exists, rows refresh when a card asks and every
 * two seconds while visible, and {@link LockScreenHelper#closeLockScreen} finishes it.
 */
public class LockScreenContainer extends Activity implements BaseCard.CardHost {
    private static final long REFRESH_MILLIS = 2000;

    private final Handler handler = new Handler();
    private final List<Row> rows = new ArrayList<Row>();

    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            for (Row row : rows) {
                row.update();
            }
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        list.setPadding(pad, pad, pad, pad);
        for (LockScreenCard card : LockScreenManager.getInstance(this).getCards()) {
            if (card.isAvailable()) {
                Row row = new Row(card);
                rows.add(row);
                list.addView(row.view);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(0x1c, 0x26, 0x33));
        scroll.addView(list);
        setContentView(scroll);

        for (Row row : rows) {
            if (row.card instanceof BaseCard) {
                ((BaseCard) row.card).onAttach(this);
            }
            row.update();
        }
        registerReceiver(closeReceiver, new IntentFilter(LockScreenHelper.ACTION_CLOSE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.removeCallbacks(periodicRefresh);
        handler.postDelayed(periodicRefresh, REFRESH_MILLIS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(periodicRefresh);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        for (Row row : rows) {
            if (row.card instanceof BaseCard) {
                ((BaseCard) row.card).onDetach(this);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onCardChanged(final BaseCard card) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Row row : rows) {
                    if (row.card == card) {
                        row.update();
                    }
                }
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The views of one card. */
    private final class Row {
        final LockScreenCard card;
        final LinearLayout view;
        final TextView title;
        final TextView value;
        final ProgressBar progress;

        Row(final LockScreenCard card) {
            this.card = card;
            Context context = LockScreenContainer.this;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(0, dp(12), 0, dp(12));
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    card.onClick();
                }
            });

            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            line.addView(title, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            value = new TextView(context);
            value.setTextColor(Color.WHITE);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            value.setGravity(Gravity.END);
            line.addView(value);
            view.addView(line);

            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            view.addView(progress, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        void update() {
            int percent = card.getProgress();
            String text = card.getValueText();
            title.setText(card.getTitle());
            value.setText(text != null ? text : percent + "%");
            progress.setProgress(percent);
        }
    }
}
