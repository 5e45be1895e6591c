/*
 * Applies a choice from the sort menu to the owning tile fragment. A different option is saved to
 * preferences, and the board then reloads from page 1 with empty lists.
 */
package com.peltenor.appcurl.sort;

import android.util.Log;

import com.peltenor.appcurl.util.Preferences;
import com.peltenor.service.dialog.ItemSelectListener;

class SortMenuListener implements ItemSelectListener {
	final TileFragment owner;

	SortMenuListener(TileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemSelected(int which) {
		  try {
				// which indexes the option array; an out-of-range value throws and is only logged.
				SortOption option = owner.sortOrder.getAll()[which];
				if (!owner.sortOrder.equals(option)) {
					owner.sortOrder = option;
			      	// The key ends with the option's class name, matching the key onCreateView
			      	// reads for that sort class.
			      	Preferences.putInt(owner.getActivity(), "feedSortOrder" + option.getClass().getSimpleName(), owner.sortOrder.getIndex());
			      	owner.page = 1;
			      	owner.apps.clear();
			      	owner.users.clear();
			      	owner.reloadContent();
				}
		  } catch (Exception e) {
			  Log.d(TileFragment.TAG, "onMenuItemSelected", e);
		  }
	}
}
