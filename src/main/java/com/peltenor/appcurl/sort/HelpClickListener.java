/*
 * Click handler that asks the owning tile fragment to hide its scrolling hint, so tapping the hint
 * dismisses it.
 */
package com.peltenor.appcurl.sort;

import android.view.View;

class HelpClickListener implements View.OnClickListener {
	final TileFragment owner;

	HelpClickListener(TileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.hideScrollingHelp();
	}
}
