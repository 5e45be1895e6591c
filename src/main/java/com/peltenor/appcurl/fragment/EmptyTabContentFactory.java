/*
 * Supplies each tab with a blank View, as the tabs only pick the list's sort order.
 */
package com.peltenor.appcurl.fragment;

import android.view.View;
import android.widget.TabHost;

class EmptyTabContentFactory implements TabHost.TabContentFactory {
	private final MyAppsFragment fragment;

	EmptyTabContentFactory(MyAppsFragment myAppsFragment) {
		this.fragment = myAppsFragment;
	}

	public View createTabContent(String tag) {
		return new View(this.fragment.getActivity());
	}
}
