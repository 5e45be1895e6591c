/*
 * Keeps a sparse set of app detail pages, one per slot 0 to 2 (details, feed, related), and feeds
 * the same set to a fragment pager and to a swipey tab strip. getOrCreateFragment and
 * removeFragment change the set and then tell both views to refresh. The pager then calls
 * getCount, getItem and getItemPosition, and the tabs call getView, each turning a visible
 * position into a slot through the sorted keys of one SparseArray. Pages appear in slot order, not
 * in the order they were requested.
 */
package com.peltenor.appcurl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.peltenor.appcurl.appdetail.AppDetailsFragment;
import com.peltenor.appcurl.appdetail.AppFeedFragment;
import com.peltenor.appcurl.appdetail.AppRelatedFragment;
import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;

// Adapter for a dynamic list of app details pages
public class AppDetailsPagerAdapter extends FragmentStatePagerAdapter implements
		TabsAdapter {
	/**
	 * Supplies the appId that every page is built for, plus the inflater and strings for tab
	 * labels.
	 */
	final AppDetailsActivity activity;
	private final SwipeyTabsView tabsView;
	/**
	 * Maps slot number to Fragment. Its keys stay sorted, so a key's index is that page's place in
	 * the pager.
	 */
	private final SparseArray fragments;

	public AppDetailsPagerAdapter(final AppDetailsActivity activity,
			final SwipeyTabsView tabsView) {
		super(activity.getSupportFragmentManager());
		this.fragments = new SparseArray();
		this.activity = activity;
		this.tabsView = tabsView;
	}

	/**
	 * Returns the page for a slot and builds it on first request. A null from createFragment
	 * (empty appId or an unknown slot) is not stored and triggers no refresh, so the caller gets
	 * null and the page count stays the same.
	 */
	public Fragment getOrCreateFragment(final int position) {
		Fragment target = (Fragment) this.fragments.get(position);
		if (target == null) {
			target = this.createFragment(position);
			if (target != null) {
				this.fragments.put(position, target);
				notifyDataSetChanged();
				this.tabsView.notifyDatasetChanged();
			}
		}
		return target;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position,
			final Object object) {
		// The slot keeps its page: getItem hands the same fragment back when the pager wants it
		// again.
		super.destroyItem(container, position, object);
	}

	/**
	 * Does nothing, and sends no refresh, when the slot holds no page.
	 */
	public void removeFragment(final int position) {
		Fragment target = (Fragment) this.fragments.get(position);
		if (target != null) {
			this.fragments.remove(position);
			notifyDataSetChanged();
			this.tabsView.notifyDatasetChanged();
		}
	}

	public boolean hasFragment(final int position) {
		return this.fragments.get(position) != null;
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public int getItemPosition(final Object object) {
		// Every page is made again, as adding or removing a slot shifts the pages after it.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		final Fragment target = (Fragment) super.instantiateItem(container, position);
		// The base class keeps page state by position, which a shift hands to another slot's page.
		if (!target.isAdded()) {
			target.setInitialSavedState(null);
		}
		return target;
	}

	@Override
	public Fragment getItem(final int position) {
		// The pager asks by visible position, not by slot: with slots 0 and 2 present, position 1
		// reads keyAt(1) = 2 and returns the related page.
		final int key = this.fragments.keyAt(position);
		return (Fragment) this.fragments.get(key);
	}

	public Fragment createFragment(final int position) {
		Fragment f = null;
		switch (position) {
		case 0:
			if (!TextUtils.isEmpty(this.activity.appId)) {
				f = AppDetailsFragment.newInstance(this.activity.appId);
			}
			break;
		case 1:
			if (!TextUtils.isEmpty(this.activity.appId)) {
				f = AppFeedFragment.newInstance(this.activity.appId);
			}
			break;
		case 2:
			if (!TextUtils.isEmpty(this.activity.appId)) {
				f = AppRelatedFragment.newInstance(this.activity.appId);
			}
			break;
		}
		return f;
	}

	@Override
	public View getView(final int position) {
		final SwipeyTabButton tab = (SwipeyTabButton) this.activity
				.getLayoutInflater().inflate(R.layout.tab_swipey, null);
		// Uses the same position-to-slot mapping as getItem, so each tab's label matches its page.
		// A key other than 0, 1 or 2 leaves the label unset.
		final int key = this.fragments.keyAt(position);
		switch (key) {
		case 0:
			tab.setText(this.activity.getString(R.string.tab_app_details));
			break;
		case 1:
			tab.setText(this.activity.getString(R.string.tab_app_feed));
			break;
		case 2:
			tab.setText(this.activity.getString(R.string.tab_app_related));
			break;
		}
		return tab;
	}
}
