/*
 * Binds a list of app entries, each carrying a grade, a percent and a checked flag, to rows that
 * show an icon, a name, a grade bar and a checkbox. Toggling a checkbox flips the entry's flag and
 * notifies the change listener. Unchecking an entry graded 4 or more first asks for confirmation
 * through UnselectDialog, unless that prompt is disabled in settings. Tapping a row opens a
 * CleanDialog describing that app.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.apps.AppInfo;
import com.lanrono.cpucooler.master.apps.AppManager;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard;
import com.lanrono.cpucooler.master.cpuguard.CpuGuard.AppEntry;

import java.util.ArrayList;
import java.util.List;

public class CpuGuardAdapter extends ArrayAdapter {

	private final LayoutInflater inflater;

	private List<AppEntry> items;

	private Context context;

	private Resources resources;

	private ChangeListener changeListener;

	private UnselectDialog unselectDialog;

	private CpuGuard cpuGuard;

	private CleanDialog cleanDialog;

	/**
	 * The list passed in becomes the adapter's live backing list and is also handed to
	 * ArrayAdapter, so setItems later rewrites the caller's own list in place.
	 */
	public CpuGuardAdapter(Context context, List<AppEntry> data) {
		super(context, 0, data);
		this.context = context;
		this.items = data;
		this.resources = context.getResources();
		this.inflater = LayoutInflater.from(context);
		cpuGuard = CpuGuard.getInstance();

	}

	public void setItems(List<AppEntry> list) {
		if (list == null) {
			throw new IllegalArgumentException();
		}
		// Automatic notification is switched off before the backing list is rewritten in place,
		// and a single notifyDataSetChanged then redraws the rows.
		setNotifyOnChange(false);
		items.clear();
		items.addAll(list);
		notifyDataSetChanged();
	}

	public List<AppEntry> getItems() {

		// Returns a copy, so callers cannot change the adapter's list through it.
		return new ArrayList<AppEntry>(items);
	}

	/**
	 * 返回得到当前被选中的列表项目
	 */
	public List<AppEntry> getCheckedItems() {
		List<AppEntry> checkedList = new ArrayList<AppEntry>();
		for (AppEntry e : items) {
			if (e.checked) {
				checkedList.add(e);
			}
		}
		return checkedList;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public AppEntry getItemAt(int position) {

		return items.get(position);
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final ViewHolder holder;
		// Rows are inflated once and their child views cached in a ViewHolder tag; recycled rows
		// reuse that holder and are fully rebound below.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.cpu_guar_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.cpu_icon);
			holder.iconHighlight = (ImageView) convertView
					.findViewById(R.id.cpu_icon_highlight);
			holder.name = (TextView) convertView.findViewById(R.id.cpu_name);
			holder.progressBar = (CpuGuardProgressBar) convertView
					.findViewById(R.id.percent_bar);
			holder.percentTitle = (TextView) convertView
					.findViewById(R.id.percent_title);
			holder.percentSummary = (TextView) convertView
					.findViewById(R.id.percent_summary);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cpu_checkbox);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final AppEntry entry = getItemAt(position);

		// If the package cannot be found, the default icon is shown.
		try {
			Drawable icon = AppManager.requireAppInfo(
					entry.app.packageName).getIcon();
			holder.icon.setBackgroundDrawable(icon);
		} catch (PackageManager.NameNotFoundException e) {
			// icon not found
			holder.icon.setBackgroundDrawable(AppManager.getDefaultIcon());
		}

		holder.name.setText(entry.app.getLabel());
		holder.progressBar.setProgress(entry.grade);
		holder.percentTitle.setText(Integer.toString(entry.grade));
		// Grade 4 is the threshold used throughout: grade 5 shows a red number and the highlight
		// overlay, while grade 3 shows a blue number with the overlay hidden.
		if(entry.grade >= 4) {
			holder.percentTitle.setTextColor(context.getResources().getColor(R.color.cpu_guard_progress_bar_red));
			holder.iconHighlight.setVisibility(View.VISIBLE);
		} else {
			holder.percentTitle.setTextColor(context.getResources().getColor(R.color.cpu_guard_progress_bar_blue));
			holder.iconHighlight.setVisibility(View.GONE);
		}
		holder.percentSummary.setText(resources
				.getString(R.string.cpu_guard_list_percent_summer));
		holder.checkBox.setChecked(entry.checked);

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click has already toggled the CheckBox's own state, so for a checked,
				// high-grade entry the box is set back to the entry's value. The flip is left to
				// the dialog's confirm action, and cancelling leaves the entry checked.
				if (entry.checked && entry.grade >= 4
						&& !AppSettings.isUnselectConfirmDisabled()) {

					// If a confirmation is already on screen, the tap is ignored so dialogs do not
					// stack.
					if (unselectDialog != null
							&& unselectDialog.isShowing()) {
						return;
					}
					holder.checkBox.setChecked(entry.checked);
					unselectDialog = new UnselectDialog(context);
					unselectDialog.setIcon(entry.app.getIcon());
					unselectDialog.setAppTitle(entry.app
							.getLabel());

					unselectDialog
							.setContentSummary(resources
									.getString(
											R.string.cpu_guard_unselect_dialog_summary_text,
											entry.grade));
					unselectDialog
							.setConfirmListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The entry object was captured when the row was bound, so
									// confirming flips that same object.
									entry.checked = !entry.checked;
									
									if (changeListener != null) {
										changeListener.onChanged();
									}
									notifyDataSetChanged();
								}
							});

					unselectDialog.show();
				} else {
					entry.checked = !entry.checked;

					if (changeListener != null) {
						changeListener.onChanged();
					}
				}
				// Redraws in both branches so the checkbox matches entry.checked; after a tap that
				// only opened the dialog, the box shows checked again.
				notifyDataSetChanged();
			}
		});		
		
		convertView.findViewById(R.id.rippleLayout_list_item)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提醒对话框
				if (cleanDialog != null && cleanDialog.isShowing()) {
					return;
				}
				
				/* 每次点击的时候获取最新数据 */
				List<AppEntry> items = getItems();
				cleanDialog = new CleanDialog(context);
				AppEntry entry = items.get(position);
				AppInfo appInfo = entry.app;

				cleanDialog.setAppTitle(appInfo.getLabel());
				cleanDialog.setIcon(appInfo.getIcon());
				cleanDialog.setContentSummaryRes(cpuGuard.getSummaryResId(entry.grade));

				// Grade 4 or above uses the second summary string and lower grades the first; both
				// take the percent as their format argument.
				if (entry.grade >= 4) {
					cleanDialog.setAppSummary(context.getResources()
							.getString(
									R.string.cpu_guard_dialog_title_summary2,
									entry.percent));
				} else {
					cleanDialog.setAppSummary(context
							.getResources()
							.getString(
									R.string.cpu_guard_dialog_title_summary1,
									entry.percent));
				}

				int keep = AppSettings
						.getKeepCount(appInfo.packageName);
				// The content title and its colour are set only when the stored keep count for the
				// package is positive.
				if (keep > 0) {
					cleanDialog.setContentLevel(entry.grade);
					cleanDialog
							.setContentTitle(context
									.getResources()
									.getString(
											R.string.cpu_guard_dialog_content_content,
											keep));
				}
				cleanDialog.show();
			}
		});

		return convertView;
	}


	private static class ViewHolder {
		public ImageView icon;
		public ImageView iconHighlight;
		public TextView name;
		public CpuGuardProgressBar progressBar;
		public TextView percentTitle;
		public TextView percentSummary;
		public CheckBox checkBox;
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public interface ChangeListener {

		void onChanged();

	}

}
