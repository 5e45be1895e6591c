/*
 * Holds the ProfileView that owns an avatar and the image view that shows it.
 */
package com.peltenor.appcurl.view.profile;

import android.widget.ImageView;

class AvatarHolder {

	AvatarHolder(ProfileView owner) {
		this.owner = owner;
	}
	final ProfileView owner;
	public ImageView image;
}
