/*
 * Shows one app's details in a dialog built on the shared dialog shell, with its title and buttons
 * hidden. The constructor inflates the body and wires the close control, and callers fill in text,
 * icon and colour through the setters before showing it. Each construction reports one display
 * count to the stats helper.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;

public class CleanDialog extends CommonDialog implements View.OnClickListener {

    private CommonRippleRelativeLayout closeButton;

    private ImageView icon;

    private TextView appTitle;

    private TextView appSummary;

    private TextView contentTitle;

    private TextView contentSummary;

    public CleanDialog(Context context) {
        super(context);
        hideTitle();
        hideButtons();

        // The body is inflated without a parent because setBodyView attaches it to the shell's
        // non-scrolling container afterwards.
        View view = getLayoutInflater().inflate(R.layout.cpu_guard_clean_dialog, null);
       	appTitle = (TextView) view.findViewById(R.id.cpu_app_title);
        icon = (ImageView) view.findViewById(R.id.cpu_icon);
        appSummary = (TextView) view.findViewById(R.id.cpu_app_summary);

        contentTitle = (TextView) view.findViewById(R.id.cpu_content_title);
        contentSummary = (TextView) view.findViewById(R.id.cpu_content_summary);
        closeButton = (CommonRippleRelativeLayout)view.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(this);

        setBodyView(view);
        findViewById(R.id.iv_divider).setVisibility(View.GONE);
        findViewById(R.id.ll_divider).setVisibility(View.GONE);
        // Touching outside dismisses the dialog; inside the body, the close control is the only
        // way out because the button panel is hidden.
        setCanceledOnTouchOutside(true);
        StatsReportHelper.reportNumber("cgc", "cgcds", 1);
    }

    @Override
    public void onClick(View v) {
    	 if (v == closeButton) {
             dismiss();
         }

    }

    public void setAppTitle(String title) {
        appTitle.setText(title);
    }

    public void setIcon(Drawable iconDrawable) {
        icon.setImageDrawable(iconDrawable);
    }

    public void setAppSummary(String summary) {
        // The summary is parsed as HTML, so callers can pass formatted resource strings;
        // setContentTitle treats its text the same way.
        appSummary.setText(Html.fromHtml(summary));
    }

    public void setContentTitle(String content) {
        contentTitle.setVisibility(View.VISIBLE);
        contentTitle.setText(Html.fromHtml(content));
    }
    
    /**
     * Changes only the colour, not the text: grade 3 gives the normal colour, while grade 4 or
     * higher gives the abnormal one.
     */
    public void setContentLevel(int grade) {
    	if(grade >= 4) {
    		contentTitle.setTextColor(getContext().getResources().getColor(R.color.cpu_guard_temp_abnormal_color));
    	} else {
    		contentTitle.setTextColor(getContext().getResources().getColor(R.color.cpu_guard_temp_normal_color));
    	}
    }

    public void setContentSummaryRes(int resId) {
        contentSummary.setText(resId);
    }
}
