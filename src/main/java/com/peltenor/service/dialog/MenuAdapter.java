package com.peltenor.service.dialog;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	private ArrayList items = new ArrayList();
	final MenuDialogFragment dialog;

	public MenuAdapter(MenuDialogFragment dialog) {
		super();
		this.dialog = dialog;
	}

	public void addItem(MenuDialogItem item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		MenuDialogItem item = (MenuDialogItem) getItem(position);
		return item.itemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt = null;
		try {
			MenuDialogItem item = (MenuDialogItem) getItem(position);

			Resources resources = dialog.getActivity().getResources();
			View row = convertView;
			if (row == null) {
				row = new TextView(dialog.getActivity());
				TextView newRow = (TextView) row;
				newRow.setLayoutParams(new android.widget.AbsListView.LayoutParams(
						android.widget.AbsListView.LayoutParams.FILL_PARENT,
						android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
				newRow.setPadding((int) dpToPx(resources, 15), 0, (int) dpToPx(resources, 15), 0);
				newRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

				final Resources.Theme theme = dialog.getActivity().getTheme();
				TypedValue value = new TypedValue();

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					if (theme.resolveAttribute(android.R.attr.textAppearanceLargeInverse, value, true)) {
						newRow.setTextAppearance(dialog.getActivity(), value.resourceId);
					}
				} else {
					if (theme.resolveAttribute(android.R.attr.textAppearanceLarge, value, true)) {
						newRow.setTextAppearance(dialog.getActivity(), value.resourceId);
					}
				}

				newRow.setMinHeight(65);
				newRow.setCompoundDrawablePadding((int) dpToPx(resources, 14));
			}
			txt = (TextView) row;
			txt.setTag(item);
			if (TextUtils.isEmpty(item.title) && item.titleResId > 0)
				item.title = dialog.getActivity().getResources().getString(item.titleResId);
			txt.setText(item.title);
			if (item.icon == null && item.iconResId > 0)
				item.icon = dialog.getActivity().getResources().getDrawable(item.iconResId);
			txt.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		} catch (Exception e) {
			Log.d(MenuDialogFragment.TAG, "getView", e);
		}
		return txt;
	}

	private float dpToPx(Resources resources, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}
}
