/*
 * Toggles a tag chip on click. It flips the chip's background and selected state, then builds the
 * new comma-separated tag list from the current filter tags. Only that list is restored into the
 * controller, and the search reruns through onDataChanged.
 */
package com.peltenor.appcurl.appdetail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.peltenor.appcurl.R;
import com.peltenor.service.prefs.AppUtils;

class TagClickListener implements View.OnClickListener {
	private final AppListFragment fragment;

	TagClickListener(AppListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag(R.id.tag_id);
		// The state before this click, as set by updateHeader.
		boolean checked = (boolean) (Boolean) v.getTag(R.id.tag_selected);
		v.setBackgroundResource(checked ?
				R.drawable.btn_tag_norm_bg : 
				R.drawable.btn_tag_sel_bg);
		v.setTag(R.id.tag_selected, !checked);

		Bundle filters = fragment.listController.getFilters() == null ? fragment.getPendingArguments().getBundle(AppListFragment.PARAM_FILTER) : fragment.listController.getFilters();
		String filterTags = filters == null ? null : filters.getString("tags");
		String[] ftgs = TextUtils.isEmpty(filterTags) ? new String[0] : filterTags.split(",");
		// A chip that was selected is removed from the list; for "a,b,c", clicking "b" gives
		// "a,c", and removing the only tag gives "".
		if (checked) {
			StringBuilder taglist = new StringBuilder();
			for (String t : ftgs) {
				if (tag.equals(t))
					continue;
				if (taglist.length() > 0)
					taglist.append(",");
				taglist.append(t);
			}
			tag = taglist.toString();
		} else if (!AppUtils.arrayContains(ftgs, tag)) {
			if (!TextUtils.isEmpty(filterTags))
				tag = new StringBuilder(filterTags).append(",").append(tag).toString();
		} else {
			// A tag already in the filter leaves the list unchanged.
			tag = filterTags;
		}
		// Only the tag list goes back into the controller: filters is its derived copy (rating as a
		// list of whole ratings), which restoreState would take over as its own values.
		Bundle changed = new Bundle();
		changed.putString("tags", tag);
		fragment.listController.restoreState(changed);
		// onDataChanged reruns onFiltersChanged, which sends a fresh page-1 request.
		fragment.onDataChanged();
	}
}
