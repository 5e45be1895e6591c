/*
 * Runnable that hides the owning fragment's scrolling hint when it runs, and does nothing if the
 * fragment no longer has a view.
 */
package com.peltenor.appcurl.sort;

import android.view.View;

import com.peltenor.appcurl.R;

class HideHelpTask implements Runnable {
	final TileFragment owner;

	HideHelpTask(TileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		View v = owner.getView();
		if (v != null) {
			v.findViewById(R.id.helpScrolling).setVisibility(View.GONE);
		}
	}
}
