/*
 * Stand-in for TabsAdapter of ViewPagerExtensions (com.astuetz.viewpager.extensions), which Maven
 * Central does not serve as a jar. Written for this project from its call sites; it is not the
 * library's code. It only names the one method SwipeyTabsView asks of an adapter.
 */
package com.astuetz.viewpager.extensions;

import android.view.View;

/**
 * Makes the tab view for each page of a ViewPager.
 */
public interface TabsAdapter {
	View getView(int position);
}
