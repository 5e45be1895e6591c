/*
 * Supplies the user_2x2_tile layout and reports size2x2; everything else comes from ProfileView.
 */
package com.peltenor.appcurl.view.profile;

import android.content.Context;

import com.peltenor.appcurl.R;

public class UserTile2x2 extends ProfileView {

	public UserTile2x2(Context context) {
		super(context);
	}
	
	@Override
	protected int getStaticLayoutResource() {
		return R.layout.user_2x2_tile;
	}
	
	@Override
	public TileSize getTileSize() {
		return TileSize.size2x2;
	}
}
