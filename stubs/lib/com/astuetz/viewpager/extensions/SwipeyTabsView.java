/*
 * Stand-in for SwipeyTabsView of ViewPagerExtensions (com.astuetz.viewpager.extensions), which Maven
 * Central does not serve as a jar. Written for this project from its call sites; it is not the
 * library's code.
 *
 * What it does: a row of tabs for a ViewPager, one per page of the pager's adapter, each made by the
 * TabsAdapter and sharing the width equally. Tapping a tab shows its page; when the pager moves to
 * a page, that page's tab is the selected one (setSelected). notifyDatasetChanged() rebuilds the row
 * after the pages change.
 * What it doesn't do: the library's swiping strip, in which the tabs slide along with the pages and
 * the neighbours of the current tab peek in at the edges.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SwipeyTabsView extends LinearLayout {

	private TabsAdapter adapter;
	private ViewPager pager;

	public SwipeyTabsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(final TabsAdapter adapter) {
		this.adapter = adapter;
		notifyDatasetChanged();
	}

	public void setViewPager(final ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				selectTab(position);
			}
		});
		notifyDatasetChanged();
	}

	/**
	 * Makes one tab per page of the pager's adapter, replacing the tabs made before.
	 */
	public void notifyDatasetChanged() {
		removeAllViews();
		if (this.adapter == null || this.pager == null || this.pager.getAdapter() == null) {
			return;
		}
		final int count = this.pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			final View tab = this.adapter.getView(position);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					SwipeyTabsView.this.pager.setCurrentItem(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		selectTab(this.pager.getCurrentItem());
	}

	private void selectTab(final int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
