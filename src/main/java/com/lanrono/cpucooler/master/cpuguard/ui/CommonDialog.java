/*
 * Provides the shared dialog shell that the clean and unselect dialogs extend. The constructor
 * loads a common layout with a title, a body area and a two-button panel, sizes it to nine tenths
 * of the screen width and makes both buttons dismiss. Subclasses hide the parts they don't need
 * and inject their own body through setBodyView. Dismissal and key presses can be observed through
 * the optional listeners.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.utils.ScreenUtils;

public class CommonDialog extends Dialog {

    protected Context context;

    private boolean autoDismiss = true;

    private DismissListener dismissListener;

    private boolean backConsumed;

    private KeyListener keyListener;

    public interface KeyListener {
        void onKey(int keyCode, KeyEvent event);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public CommonDialog(Context context) {
        super(context, R.style.My_Intelligence_Dialog);
        setContentView(R.layout.common_dialog);
        this.context = context;
        // Passing false selects the partial-width layout with outside-touch cancel.
        applyLayout(false);
    }

    private void applyLayout(boolean hasFullLayout) {

        View view = findViewById(R.id.common_dialog_blank_area);
        if (hasFullLayout) {
            // 父布局需求full屏时，使之充满全屏
            getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
          
            getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // 父布局不需要全屏时，占屏宽的9/10
            setCanceledOnTouchOutside(true);
            ScreenUtils.setupBlankArea(view, context);
            LinearLayout l = (LinearLayout) findViewById(R.id.common_dialog_width);

            int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // Width is 90% of the display width in pixels, using integer maths; for example, 1080
            // * 9 / 10 = 972. Height wraps the content.
            l.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Both default buttons only dismiss; the two subclasses shown here hide this panel and
        // wire their own controls.
        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.title)).setText(resId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The search key is consumed here, so it never reaches the dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener runs after the window is dismissed, so it sees the dialog already closed.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyListener != null) {
            keyListener.onKey(keyCode, event);
        }

        // The key listener is notified of every key-down first; when backConsumed is true, back is
        // reported as handled and super is skipped, so the dialog is not cancelled.
        return (keyCode == KeyEvent.KEYCODE_BACK && backConsumed) || super.onKeyDown(keyCode, event);
    }

    /**
     * 隐藏title
     */
    public void hideTitle() {
        findViewById(R.id.title).setVisibility(View.GONE);
        // 整个对话框的背景图也需要同时被去掉。
        findViewById(R.id.common_bkg).setBackgroundResource(0);
    }

    
    protected void hideButtons() {
        findViewById(R.id.button_panel).setVisibility(View.GONE);
    }

    protected void hideDividers() {
        findViewById(R.id.iv_divider).setVisibility(View.GONE);
        findViewById(R.id.ll_divider).setVisibility(View.GONE);
    }

    /**
     * 设置dialog主体部分内容
     */
    protected void setBodyView(View contentView) {
        ViewGroup contentGroup = (ViewGroup) findViewById(R.id.dialog_none_scroll_body);

        // The scrolling body and its padded wrapper are hidden so only the non-scrolling container
        // shows; each call appends another child rather than replacing the earlier one.
        findViewById(R.id.dialog_body).setVisibility(View.GONE);
        findViewById(R.id.dialog_body_padding_left_right).setVisibility(View.GONE);

        contentGroup.setVisibility(View.VISIBLE);
        contentGroup.addView(contentView);
    }

    @Override
    public void show() {
        View rightButton = findViewById(R.id.right_btn);
        View leftButton = findViewById(R.id.left_btn);
        // The divider between the buttons appears only when both buttons exist and are visible, so
        // a lone button gets no separator.
        if (rightButton != null && leftButton != null && rightButton.getVisibility() == View.VISIBLE
                && leftButton.getVisibility() == View.VISIBLE) {
            View dividerView = findViewById(R.id.view_divider);
            dividerView.setVisibility(View.VISIBLE);
        }
        super.show();
    }
}
