/*
 * Builds a fixed side menu of six entries and shows them through MenuAdapter inside the sliding
 * menu layout. When an entry is tapped, its item id goes to MenuHelper along with the host
 * activity. The list is rebuilt on each onCreateView, so menuItems holds the same objects the
 * adapter currently shows.
 */
package com.peltenor.appcurl.menu;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.util.MenuHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends ListFragment {

	/**
	 * Raw list of SideMenuItem objects whose positions match the adapter rows; onListItemClick
	 * relies on that to index it by the tapped position.
	 */
	private List menuItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		menuItems = createItems();
		View view = inflater.inflate(R.layout.sliding_menu_fragment, container, false);
		setListAdapter(new MenuAdapter(getActivity(), menuItems));
		return view;
	}

	/**
	 * The order of the adds is the on-screen order: position 0 is the R.id.menu_main entry and
	 * position 5 the R.id.menu_exit entry.
	 */
	private List createItems() {

		final List menuItems = new ArrayList();

		menuItems.add(new SideMenuItem(R.id.menu_main, R.drawable.menu_explore, R.string.menu_main_feed));
		menuItems.add(new SideMenuItem(R.id.menu_categories, R.drawable.menu_categories, R.string.menu_categories));
		menuItems.add(new SideMenuItem(R.id.menu_my_apps, R.drawable.menu_my_apps, R.string.menu_my_apps));
		menuItems.add(new SideMenuItem(R.id.menu_friends, R.drawable.menu_friends, R.string.menu_friends));
		menuItems.add(new SideMenuItem(R.id.menu_my_profile, R.drawable.menu_my_profile, R.string.menu_my_profile));
		menuItems.add(new SideMenuItem(R.id.menu_exit, R.drawable.menu_exit, R.string.menu_exit));

		return menuItems;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The host activity must be a BaseSlidingActivity, or this cast throws ClassCastException
		// on the first tap.
		MenuHelper.dispatchMenuId(((SideMenuItem) menuItems.get(position)).itemId, (BaseSlidingActivity) getActivity());
	}
}
