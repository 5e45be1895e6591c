/*
 * Turns a tab switch into a new sort order by looking up the tab's ORDER BY clause and reloading
 * the list.
 */
package com.peltenor.appcurl.fragment;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
	private final MyAppsFragment fragment;

	TabChangeListener(MyAppsFragment myAppsFragment) {
		this.fragment = myAppsFragment;
	}

	public void onTabChanged(String tabId) {
		TabHost tabs = (TabHost) this.fragment.getView().findViewById(android.R.id.tabhost);
		tabs.clearFocus();

		// tabOrderUsage, for example, sets active_time DESC; a tag missing from tabOrders leaves
		// the order as it was and skips the reload.
		if (MyAppsFragment.tabOrders.containsKey(tabId)) {
			this.fragment.orderBy = (String) MyAppsFragment.tabOrders.get(tabId);

			this.fragment.reloadApplications();
		}
	}
}
