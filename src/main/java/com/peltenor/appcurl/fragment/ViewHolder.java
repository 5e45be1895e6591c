/*
 * Per-row cache of the icon view, kept in the row's tag by the adapter.
 */
package com.peltenor.appcurl.fragment;

import android.widget.ImageView;

class ViewHolder {
	private final MyAppsAdapter adapter;

	ViewHolder(MyAppsAdapter myAppsAdapter) {
		this.adapter = myAppsAdapter;
	}

	public ImageView icon;
}
