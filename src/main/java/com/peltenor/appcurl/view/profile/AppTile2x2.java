/*
 * An app tile that uses the app_2x2_tile layout and reports size2x2. All rendering and clicks come
 * from AppTile.
 */
package com.peltenor.appcurl.view.profile;

import android.content.Context;

import com.peltenor.appcurl.R;

public class AppTile2x2 extends AppTile {
	public AppTile2x2(Context context) {
		super(context);
	}
	
	@Override
	protected int getStaticLayoutResource() {
		return R.layout.app_2x2_tile;
	}

	@Override
	public TileSize getTileSize() {
		return TileSize.size2x2;
	}
}
