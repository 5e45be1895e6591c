/*
 * Gives each sort tab an empty placeholder view as its content; the results are shown outside the
 * tabs.
 */
package com.peltenor.appcurl.appdetail;

import android.view.View;
import android.widget.TabHost;

class TabViewFactory implements TabHost.TabContentFactory {
	final private AppListFragment fragment;

	TabViewFactory(AppListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(fragment.getActivity());
	}
}
