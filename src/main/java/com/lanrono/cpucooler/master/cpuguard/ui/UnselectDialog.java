/*
 * Asks the user to confirm unchecking a high-grade app and offers an option not to ask again. The
 * body has cancel and confirm buttons, plus an image that acts as a checkbox through its selected
 * state. Confirm runs the caller's listener, stores the not-again choice in settings and closes.
 * Each construction counts one display in the stats.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UnselectDialog extends CommonDialog implements View.OnClickListener {
	private View.OnClickListener confirmListener;

	private TextView appTitle;

	private ImageView icon;

	private TextView contentSummary;

	/**
	 * An ImageView used as a checkbox: its selected state holds the do-not-ask-again choice and is
	 * toggled in onClick.
	 */
	private final ImageView checkBox;

	public UnselectDialog(Context context) {
		super(context);
		hideTitle();
		hideButtons();
		View view = getLayoutInflater().inflate(R.layout.cpu_guard_unselect_dialog, null);
		view.findViewById(R.id.cpu_unselect_dialog_cancel_btn).setOnClickListener(this);
		view.findViewById(R.id.cpu_unselect_dialog_confirm_btn).setOnClickListener(this);
		appTitle = (TextView) view.findViewById(R.id.cpu_unselect_dialog_app_title);
		icon = (ImageView) view.findViewById(R.id.cpu_unselect_dialog_icon);
		contentSummary = (TextView) view.findViewById(R.id.cpu_unselect_dialog_content_summary);

		checkBox = (ImageView) view.findViewById(R.id.cpu_guard_unselect_check);
		checkBox.setOnClickListener(this);

		findViewById(R.id.iv_divider).setVisibility(View.GONE);
		findViewById(R.id.ll_divider).setVisibility(View.GONE);
		setBodyView(view);
		setCanceledOnTouchOutside(true);
		StatsReportHelper.reportNumber("cgc", "cguds", 1);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cpu_unselect_dialog_cancel_btn) {
			// Cancelling only closes the dialog and skips the confirm listener, so the caller's
			// change is not applied.
			dismiss();
			StatsReportHelper.reportNumber("cgc", "cgudcac", 1);
		} else if (id == R.id.cpu_unselect_dialog_confirm_btn) {
			// The checkbox choice is reported to the stats only when a listener is set.
			if (confirmListener != null) {
				confirmListener.onClick(v);
				JSONObject json = new JSONObject();
				try {
					json.put("cgudcs", checkBox.isSelected());
					StatsReportHelper.reportJson("cgjc", json);
				} catch (JSONException e) {
					// ignore
				}
			}
			// Written on every confirm: confirming with the box clear turns the prompt back on,
			// and confirming with it set makes the adapter stop asking for entries graded 4 or
			// more.
			AppSettings.setUnselectConfirmDisabled(checkBox.isSelected());
			dismiss();
		} else if (id == R.id.cpu_guard_unselect_check) {
			checkBox.setSelected(!checkBox.isSelected());
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void setAppTitle(String title) {
		appTitle.setText(title);
	}

	public void setIcon(Drawable iconDrawable) {
		icon.setImageDrawable(iconDrawable);
	}

	public void setContentSummary(String summary) {
		contentSummary.setVisibility(View.VISIBLE);
		contentSummary.setText(Html.fromHtml(summary));
	}

	public void setConfirmListener(View.OnClickListener listener) {
		this.confirmListener = listener;
	}
}
