/*
 * Supplies the user_1x2_tile layout and reports size1x2; everything else comes from ProfileView.
 */
package com.peltenor.appcurl.view.profile;

import android.content.Context;

import com.peltenor.appcurl.R;

public class UserTile1x2 extends ProfileView {

	public UserTile1x2(Context context) {
		super(context);
	}
	
	@Override
	protected int getStaticLayoutResource() {
		return R.layout.user_1x2_tile;
	}
	
	@Override
	public TileSize getTileSize() {
		return TileSize.size1x2;
	}
}
