/*
 * Applies a sort tab selection: it records the tab id as sortOrder and, for known ids, sets the
 * matching server sort and reruns the search from page 1.
 */
package com.peltenor.appcurl.appdetail;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
	private AppListFragment fragment;

	TabChangeListener(AppListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabChanged(String tabId) {
		TabHost tabs = (TabHost) fragment.getView().findViewById(android.R.id.tabhost);
		tabs.clearFocus();
		fragment.sortOrder = tabId;
		// Unknown tab ids only change sortOrder.
		if (fragment.TAB_ORDERS.containsKey(tabId)) {
			fragment.sortValue = fragment.TAB_ORDERS.get(tabId);
			fragment.onFiltersChanged(false, null);
		}
		
	}}
