/*
 * Pairs an AppTile with the ImageView that shows its icon.
 */
package com.peltenor.appcurl.view.profile;

import android.widget.ImageView;

class IconHolder {
	final AppTile owner;
	public ImageView icon;
	
	IconHolder(AppTile owner) {
		this.owner = owner;
	}
}
